/*
 * A fixed set of three destinations that a push payload can target.
 */
package com.callebex.agent

enum class PushDestination { Dashboard, Messages, Questionnaire }
