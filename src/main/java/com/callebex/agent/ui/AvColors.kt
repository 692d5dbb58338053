/*
 * Holds a fixed palette of Compose colors as shared constants in one object, so every caller reads
 * the same values.
 */
package com.callebex.agent.ui

import androidx.compose.ui.graphics.Color

object AvColors {
    /**
     * Each literal is packed as 0xAARRGGBB, and the leading FF makes every color here fully
     * opaque.
     */
    val Abyss = Color(0xFF061A30)
    val Navy = Color(0xFF081F3A)
    val Navy2 = Color(0xFF14406E)
    val Sea = Color(0xFF1F6FAF)
    val Tide = Color(0xFF4D90C8)
    val Gold = Color(0xFF8A6320)
    val GoldBright = Color(0xFFD8A94E)
    val Rope = Color(0xFFCBB28A)
    val White = Color(0xFFFFFFFF)
    val Ink = Color(0xFF14243A)
    val Muted = Color(0xFF4D5A6B)
    val MutedLight = Color(0xFFB6C2D4)
    val Border = Color(0xFFD9DEE8)
    val Surface = Color(0xFFF7F2E9)
    val SurfaceBlue = Color(0xFFEAF2FB)
    /**
     * These are the darker status tones; AvStatusKind takes only the Bright set below.
     */
    val Success = Color(0xFF236B4A)
    val Warning = Color(0xFF9A6A14)
    val Danger = Color(0xFF9F2F2F)
    val Info = Color(0xFF2C5F93)
    /**
     * AvStatusKind attaches these four Bright values to its Protected, Info, Warning and Danger
     * constants.
     */
    val SuccessBright = Color(0xFF4FB783)
    val WarningBright = Color(0xFFE39A2E)
    val DangerBright = Color(0xFFE88A8A)
    val InfoBright = Color(0xFF6BA8D8)
    val GoldContainer = Color(0xFFF1E8D2)
    val NavyContainer = Color(0xFFEEF3FA)
    val ErrorContainer = Color(0xFFF6E1E1)
}
