/*
 * Declares four style constants as a plain enum with no data attached.
 */
package com.callebex.agent.ui

enum class AvButtonStyle { Primary, Secondary, Highlight, Gold }
