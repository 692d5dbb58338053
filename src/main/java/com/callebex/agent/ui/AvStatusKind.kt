/*
 * Pairs each of four status levels with a Bright color from AvColors and a filled Material icon,
 * so one constant carries both values.
 */
package com.callebex.agent.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Both properties are fixed per constant, so any new level must supply a color and an icon.
 */
enum class AvStatusKind(val color: Color, val icon: ImageVector) {
    Protected(AvColors.SuccessBright, Icons.Filled.CheckCircle),
    Info(AvColors.InfoBright, Icons.Filled.Anchor),
    Warning(AvColors.WarningBright, Icons.Filled.Warning),
    Danger(AvColors.DangerBright, Icons.Filled.Error),
}
