/*
 * Declares five wave variant constants as a plain enum with no data attached.
 */
package com.callebex.agent.ui

enum class AvWaveVariant { Roll, Swell, Chop, Calm, Break }
