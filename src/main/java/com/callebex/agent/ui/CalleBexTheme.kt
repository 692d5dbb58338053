package com.callebex.agent.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles left unset fall back to lightColorScheme defaults. Here backgrounds and surfaces use the
 * navy shades with white or mutedLight on-colours, and goldBright is the single accent across
 * primary, secondary and tertiary.
 */
private val CalleBexScheme: ColorScheme = lightColorScheme(
    primary = AvColors.goldBright,
    onPrimary = AvColors.navy,
    primaryContainer = AvColors.navy2,
    onPrimaryContainer = AvColors.white,
    inversePrimary = AvColors.gold,
    secondary = AvColors.goldBright,
    onSecondary = AvColors.navy,
    secondaryContainer = AvColors.navy2,
    onSecondaryContainer = AvColors.white,
    tertiary = AvColors.goldBright,
    onTertiary = AvColors.navy,
    tertiaryContainer = AvColors.navy2,
    onTertiaryContainer = AvColors.white,
    background = AvColors.navy,
    onBackground = AvColors.white,
    surface = AvColors.navy2,
    onSurface = AvColors.white,
    surfaceVariant = AvColors.navy2,
    onSurfaceVariant = AvColors.mutedLight,
    surfaceTint = AvColors.goldBright,
    inverseSurface = AvColors.surface,
    inverseOnSurface = AvColors.navy,
    error = AvColors.danger,
    onError = AvColors.white,
    errorContainer = AvColors.errorContainer,
    onErrorContainer = AvColors.danger,
    outline = AvColors.mutedLight,
    outlineVariant = AvColors.navy2,
    scrim = Color(0xFF000000),
    surfaceBright = AvColors.navy2,
    surfaceContainer = AvColors.navy2,
    surfaceContainerHigh = AvColors.navy2,
    surfaceContainerHighest = AvColors.navy2,
    surfaceContainerLow = AvColors.navy,
    surfaceContainerLowest = AvColors.abyss,
    surfaceDim = AvColors.abyss,
)

/**
 * Most styles set their own colour, which wins over the surrounding content colour in Text.
 * labelLarge sets none, so button labels still take the button's content colour. Slots not listed
 * keep Material defaults.
 */
private val CalleBexTypography = Typography(
    displaySmall = TextStyle(
        color = AvColors.white,
        fontSize = 36.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        lineHeight = 42.sp,
    ),
    headlineSmall = TextStyle(
        color = AvColors.white,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        color = AvColors.white,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        color = AvColors.white,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 25.sp,
    ),
    bodyMedium = TextStyle(
        color = AvColors.white,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 23.sp,
    ),
    bodySmall = TextStyle(
        color = AvColors.mutedLight,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
)

/**
 * Wrap every screen in this so MaterialTheme lookups resolve to the scheme and type scale above.
 */
@Composable
fun CalleBexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CalleBexScheme,
        typography = CalleBexTypography,
        content = content,
    )
}
