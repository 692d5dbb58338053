/*
 * Two-value choice between Scripture and Questionnaire, carrying no extra data.
 */
package com.callebex.agent

enum class TodayFocus {
    Scripture,
    Questionnaire,
}
