/*
 * Stateless Compose building blocks that give screens one look from the shared AvColors palette:
 * buttons, cards, chips, text fields, status rows, a yes/no toggle, decorative images and the logo
 * header. Callers own all values and get changes back through callbacks; none of these functions
 * keep state. Some are built from others here: AvCard draws its heading with AvSectionTitle,
 * AvSegmentedToggle lays out two private AvSegment pills, AvSectionDivider pads AvRopeRule, and
 * AvWaveDivider looks up its image through drawableRes. Modifier order matters throughout: a clip
 * comes before its background, and clickable comes before padding so the padded area is also
 * tappable.
 */
package com.callebex.agent.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callebex.agent.R

/** Height of the logo header. */
val AvAppBarHeight = 80.dp

/**
 * Picks a Material button by style over one shared modifier. Primary and Highlight paint the
 * gradient under ButtonDefaults.shape. Gold paints it under a 14dp rounded shape. Secondary is
 * outlined and has no gradient.
 */
@Composable
fun AvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: AvButtonStyle = AvButtonStyle.Primary,
    contentDescription: String? = null,
) {
    // Only the Gold branch uses this shape. It passes it to both the background and the button's
    // own shape, so the gradient corners match the button's outline and ripple.
    val buttonShape = RoundedCornerShape(14.dp)
    // The modifier paints this two-stop vertical gradient no matter what enabled is, so a disabled
    // gradient button still shows it.
    val goldBrush = Brush.verticalGradient(listOf(Color(0xFFE4BE6A), Color(0xFFC79A3E)))
    // With no override, no semantics node is added here, and the button is announced from its
    // Text.
    val semanticModifier = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    // The caller's modifier comes first, then full width and a 44dp minimum height, then the
    // optional label. A caller's height can raise this minimum.
    val buttonModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .then(semanticModifier)

    when (style) {
        AvButtonStyle.Primary -> {
            // The container is transparent so the gradient, drawn by the background modifier
            // beneath the button, is what shows. The background uses ButtonDefaults.shape, so its
            // corners line up with the default button shape.
            Button(
                onClick = onClick,
                enabled = enabled,
                modifier = buttonModifier.background(goldBrush, ButtonDefaults.shape),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AvColors.Navy,
                ),
            ) {
                Text(text, style = MaterialTheme.typography.labelLarge)
            }
        }

        AvButtonStyle.Highlight -> {
            Button(
                onClick = onClick,
                enabled = enabled,
                modifier = buttonModifier.background(goldBrush, ButtonDefaults.shape),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AvColors.Navy,
                ),
            ) {
                Text(text, style = MaterialTheme.typography.labelLarge)
            }
        }

        AvButtonStyle.Gold -> {
            Button(
                onClick = onClick,
                enabled = enabled,
                modifier = buttonModifier.background(goldBrush, buttonShape),
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AvColors.Navy,
                ),
            ) {
                Text(text, style = MaterialTheme.typography.labelLarge)
            }
        }

        // The outline is a fixed 1dp MutedLight stroke with white content. Unlike the other
        // branches, no background is added.
        AvButtonStyle.Secondary -> {
            OutlinedButton(
                onClick = onClick,
                enabled = enabled,
                modifier = buttonModifier,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AvColors.White),
                border = BorderStroke(1.dp, AvColors.MutedLight),
            ) {
                Text(text, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Draws a flat, bordered card holding a title followed by the caller's content. The 12dp spacing
 * applies between the title and each child the content emits. Zero elevation leaves the 1dp Border
 * stroke as the card's only edge.
 */
@Composable
fun AvCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AvColors.Navy2),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, AvColors.Border),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title is always the first child, so content cannot place anything above it.
            AvSectionTitle(title)
            content()
        }
    }
}

/**
 * Uses a fixed serif font at 20sp and SemiBold weight rather than a typography style, so changes
 * to the theme's type scale do not alter it.
 */
@Composable
fun AvSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = AvColors.White,
        fontSize = 20.sp,
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shows a label and value side by side in a stadium-shaped pill. It is tappable only when onClick
 * is given.
 */
@Composable
fun AvPillChip(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Clip, then background, then border share the 50% rounded shape. clickable sits before
    // padding, so the 14dp by 8dp inset is part of the touch target. The spoken description joins
    // both parts, so label "Tide" and value "High" read as "Tide: High".
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(percent = 50))
            .background(AvColors.Navy2)
            .border(BorderStroke(1.dp, AvColors.GoldBright), RoundedCornerShape(percent = 50))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .semantics { contentDescription = "$label: $value" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = AvColors.MutedLight)
        Text(value, style = MaterialTheme.typography.bodySmall, color = AvColors.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Wraps OutlinedTextField with a transparent container and the palette's colors. The input fills
 * the width and is at least 56dp tall. Every behavioural parameter is passed straight through.
 */
@Composable
fun AvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    minLines: Int = 1,
    prefix: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp),
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(label) },
        prefix = prefix?.let { { Text(it) } },
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AvColors.White,
            unfocusedTextColor = AvColors.White,
            disabledTextColor = AvColors.MutedLight,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = AvColors.GoldBright,
            focusedBorderColor = AvColors.GoldBright,
            unfocusedBorderColor = AvColors.MutedLight,
            disabledBorderColor = AvColors.Navy2,
            focusedLabelColor = AvColors.GoldBright,
            unfocusedLabelColor = AvColors.MutedLight,
            disabledLabelColor = AvColors.MutedLight,
            focusedPrefixColor = AvColors.MutedLight,
            unfocusedPrefixColor = AvColors.MutedLight,
        ),
    )
}

/**
 * Shows a status icon, a label over a detail line, and a trailing chevron only when the row is
 * tappable. The whole row is announced as "label: detail".
 */
@Composable
fun AvStatusRow(
    label: String,
    detail: String,
    kind: AvStatusKind,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The clickable modifier is added only with a callback, so a row without onClick does not
    // react to taps.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .semantics { contentDescription = "$label: $detail" }

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon comes from the kind and carries its own description, for example "Battery
        // status" for label "Battery".
        Icon(
            imageVector = kind.icon,
            contentDescription = "$label status",
            tint = AvColors.White,
            modifier = Modifier.size(24.dp),
        )
        // weight(1f) gives the text column all the width left after the 24dp icons and 10dp gaps.
        // This keeps the chevron at the trailing edge and lets long detail text wrap instead of
        // pushing it off.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium, color = AvColors.White)
            Text(detail, style = MaterialTheme.typography.bodyMedium, color = AvColors.MutedLight)
        }
        // The chevron only appears when onClick is present. It has no description, since the row's
        // description already covers it.
        if (onClick != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = AvColors.MutedLight,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/** Decorative rope divider line. */
@Composable
fun AvRopeRule(modifier: Modifier = Modifier) {
    // Fit scales the rope image to fill the 16dp height while keeping its aspect ratio, centred
    // horizontally. A null description keeps this decorative image out of accessibility.
    Image(
        painter = painterResource(R.drawable.rope_twist),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(16.dp),
        contentScale = ContentScale.Fit,
        alignment = Alignment.Center,
    )
}

/** Decorative compass rose illustration. */
@Composable
fun AvCompassRose(modifier: Modifier = Modifier) {
    // The caller's modifier comes before size(120.dp), so the image is 120dp square unless an
    // earlier modifier forces other bounds.
    Image(
        painter = painterResource(R.drawable.compass_rose),
        contentDescription = null,
        modifier = modifier.size(120.dp),
    )
}

/** Map a [AvWaveVariant] to its bundled drawable resource. */
private fun AvWaveVariant.drawableRes(): Int = when (this) {
    AvWaveVariant.Roll -> R.drawable.wave_roll
    AvWaveVariant.Swell -> R.drawable.wave_swell
    AvWaveVariant.Chop -> R.drawable.wave_chop
    AvWaveVariant.Calm -> R.drawable.wave_calm
    AvWaveVariant.Break -> R.drawable.wave_break
}

/**
 * Draws a full-width, 28dp-tall wave image recoloured to tone. FillBounds stretches it to the box
 * without keeping its aspect ratio.
 */
@Composable
fun AvWaveDivider(
    variant: AvWaveVariant,
    tone: Color,
    modifier: Modifier = Modifier,
    flip: Boolean = false,
) {
    // scaleY = -1 mirrors the drawing about its vertical centre inside the same 28dp box, so the
    // layout size does not change when flip is true.
    val mirroredModifier = modifier
        .fillMaxWidth()
        .height(28.dp)
        .then(if (flip) Modifier.graphicsLayer(scaleY = -1f) else Modifier)

    Image(
        painter = painterResource(variant.drawableRes()),
        contentDescription = null,
        modifier = mirroredModifier,
        contentScale = ContentScale.FillBounds,
        colorFilter = ColorFilter.tint(tone),
    )
}

/**
 * Two equal-width pills act as a yes/no choice. value true selects the first, false selects the
 * second, and null selects neither.
 */
@Composable
fun AvSegmentedToggle(
    value: Boolean?,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    yesLabel: String = "Yes",
    noLabel: String = "No",
    contentPrefix: String? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AvSegment(
            text = yesLabel,
            selected = value == true,
            enabled = enabled,
            onClick = { onChange(true) },
            contentDescription = contentPrefix?.let { "$it $yesLabel" },
            modifier = Modifier.weight(1f),
        )
        AvSegment(
            text = noLabel,
            selected = value == false,
            enabled = enabled,
            onClick = { onChange(false) },
            contentDescription = contentPrefix?.let { "$it $noLabel" },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Draws one pill whose fill, text colour and border width depend on selected. enabled only removes
 * the click handler; disabled pills keep the same colours.
 */
@Composable
private fun AvSegment(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Selected: GoldBright fill, Navy text and a 2dp Gold border. Unselected: transparent fill,
    // MutedLight text and a 1dp Border stroke.
    val background = if (selected) AvColors.GoldBright else Color.Transparent
    val foreground = if (selected) AvColors.Navy else AvColors.MutedLight
    val border = if (selected) AvColors.Gold else AvColors.Border
    val semanticModifier = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }

    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(percent = 50))
            .background(background)
            .border(BorderStroke(if (selected) 2.dp else 1.dp, border), RoundedCornerShape(percent = 50))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .then(semanticModifier)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = foreground, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AvAppBar(modifier: Modifier = Modifier) {
    // The 56dp logo plus 12dp padding above and below gives 80dp, the same as AvAppBarHeight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AvColors.White)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.callebex_logo),
            contentDescription = "CalleBex",
            modifier = Modifier.height(56.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Draws a 3dp strip under the header: a 1dp Border line, then a 2dp gold glow.
 */
@Composable
fun AvHeaderWaterline(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AvColors.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AvColors.Border),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Transparent,
                        0.3f to AvColors.GoldBright.copy(alpha = 0.5f),
                        0.7f to AvColors.GoldBright.copy(alpha = 0.5f),
                        1f to Color.Transparent,
                    ),
                ),
        )
    }
}

@Composable
fun AvSectionDivider(modifier: Modifier = Modifier) {
    // The 10dp vertical padding wraps the rope's own 16dp height, so the divider takes 36dp in
    // total.
    AvRopeRule(modifier = modifier.padding(vertical = 10.dp))
}
