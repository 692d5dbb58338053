/*
 * Defines a Material 3 color scheme and a type scale once as private values, and CalleBexTheme
 * hands both to MaterialTheme. Any composable wrapped in CalleBexTheme then reads these through
 * MaterialTheme.colorScheme and MaterialTheme.typography. The AvColors constants are the only
 * source of color for both the scheme and the text styles.
 */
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
 * Built with lightColorScheme, so any role not passed here keeps its light default. Primary,
 * secondary and tertiary get identical colors, so a component shows the same accent whichever of
 * those roles it uses. Every surfaceContainer level except the two lowest collapses to Navy2, so
 * elevation tiers do not differ in color.
 */
private val CalleBexScheme: ColorScheme = lightColorScheme(
    primary = AvColors.GoldBright,
    onPrimary = AvColors.Navy,
    primaryContainer = AvColors.Navy2,
    onPrimaryContainer = AvColors.White,
    inversePrimary = AvColors.Gold,
    secondary = AvColors.GoldBright,
    onSecondary = AvColors.Navy,
    secondaryContainer = AvColors.Navy2,
    onSecondaryContainer = AvColors.White,
    tertiary = AvColors.GoldBright,
    onTertiary = AvColors.Navy,
    tertiaryContainer = AvColors.Navy2,
    onTertiaryContainer = AvColors.White,
    background = AvColors.Navy,
    onBackground = AvColors.White,
    surface = AvColors.Navy2,
    onSurface = AvColors.White,
    surfaceVariant = AvColors.Navy2,
    onSurfaceVariant = AvColors.MutedLight,
    surfaceTint = AvColors.GoldBright,
    inverseSurface = AvColors.Surface,
    inverseOnSurface = AvColors.Navy,
    error = AvColors.Danger,
    onError = AvColors.White,
    errorContainer = AvColors.ErrorContainer,
    onErrorContainer = AvColors.Danger,
    outline = AvColors.MutedLight,
    outlineVariant = AvColors.Navy2,
    scrim = Color(0xFF000000),
    surfaceBright = AvColors.Navy2,
    surfaceContainer = AvColors.Navy2,
    surfaceContainerHigh = AvColors.Navy2,
    surfaceContainerHighest = AvColors.Navy2,
    surfaceContainerLow = AvColors.Navy,
    surfaceContainerLowest = AvColors.Abyss,
    surfaceDim = AvColors.Abyss,
)

/**
 * Only seven styles are set, and every other role keeps the Typography defaults. Styles that carry
 * a color override the surrounding content color in Text. labelLarge has none, so button labels
 * still follow each button's content color.
 */
private val CalleBexTypography = Typography(
    displaySmall = TextStyle(
        color = AvColors.White,
        fontSize = 36.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        lineHeight = 42.sp,
    ),
    headlineSmall = TextStyle(
        color = AvColors.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        color = AvColors.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 24.sp,
    ),
    bodyLarge = TextStyle(
        color = AvColors.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 25.sp,
    ),
    bodyMedium = TextStyle(
        color = AvColors.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 23.sp,
    ),
    bodySmall = TextStyle(
        color = AvColors.MutedLight,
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
 * Nesting another MaterialTheme inside content replaces these values for that subtree only.
 */
@Composable
fun CalleBexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = CalleBexScheme,
        typography = CalleBexTypography,
        content = content,
    )
}
