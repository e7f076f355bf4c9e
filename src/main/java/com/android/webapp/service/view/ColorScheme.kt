/*
 * Wraps composable content in a Material 3 theme whose colors come from the device's system color
 * resources instead of fixed hex values. The caller can force dark or light through darkTheme;
 * otherwise the current configuration's night-mode bits decide. Each branch maps every Material
 * role to the matching light or dark system color and passes the result to MaterialTheme. Nothing
 * is stored between calls, so the colors are looked up again each time this function composes.
 */
package com.android.webapp.service.view

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Composable theme wrapper: content is composed inside MaterialTheme, so content that reads
 * MaterialTheme.colorScheme gets these system-derived colors. The default for darkTheme masks
 * uiMode with UI_MODE_NIGHT_MASK (0x30) and compares the result with UI_MODE_NIGHT_YES (0x20). For
 * example, a uiMode of 0x21 (night yes plus normal UI type 0x01) masks to 0x20, which gives dark.
 * A uiMode of 0x11 masks to 0x10 (night no), which gives light. The default is evaluated at the
 * call site on each composition, so it follows configuration changes unless the caller passes an
 * explicit value.
 */
@Composable
fun ColorScheme(
    darkTheme: Boolean = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
    content: @Composable () -> Unit
) {
    // The context resolves the android.R.color system resources below through Context.getColor.
    // Each lookup returns an ARGB Int, which the Color(Int) constructor wraps as a Compose Color.
    val context = LocalContext.current
    // Choose the full Material scheme once for this composition. The two branches mirror each
    // other: every role uses its _dark resource in the dark branch and its _light resource in the
    // light branch. There are three deliberate crossovers. inversePrimary, inverseSurface and
    // inverseOnSurface take the opposite mode's primary and surface colors, so inverse elements
    // contrast with the current background. surfaceTint always equals that mode's primary. The
    // primaryFixed, secondaryFixed and tertiaryFixed families, with their Dim and on-variants, use
    // the same resources in both branches, because those system colors have no light or dark form.
    // When adding a role, add it to both branches and keep this pairing.
    val colorScheme = if (darkTheme) {
        // For Dark Theme
        darkColorScheme(
            primary = Color(context.getColor(android.R.color.system_primary_dark)),
            onPrimary = Color(context.getColor(android.R.color.system_on_primary_dark)),
            primaryContainer = Color(context.getColor(android.R.color.system_primary_container_dark)),
            onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_dark)),
            inversePrimary = Color(context.getColor(android.R.color.system_primary_light)),
            secondary = Color(context.getColor(android.R.color.system_secondary_dark)),
            onSecondary = Color(context.getColor(android.R.color.system_on_secondary_dark)),
            secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_dark)),
            onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_dark)),
            tertiary = Color(context.getColor(android.R.color.system_tertiary_dark)),
            onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_dark)),
            tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_dark)),
            onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_dark)),
            background = Color(context.getColor(android.R.color.system_background_dark)),
            onBackground = Color(context.getColor(android.R.color.system_on_background_dark)),
            surface = Color(context.getColor(android.R.color.system_surface_dark)),
            onSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
            surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_dark)),
            onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_dark)),
            inverseSurface = Color(context.getColor(android.R.color.system_surface_light)),
            inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
            outline = Color(context.getColor(android.R.color.system_outline_dark)),
            outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_dark)),
            surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_dark)),
            surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_dark)),
            surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_dark)),
            surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_dark)),
            surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_dark)),
            surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_dark)),
            surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_dark)),
            surfaceTint = Color(context.getColor(android.R.color.system_primary_dark)),
            primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
            primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
            onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
            onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
            secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
            secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
            onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
            onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
            tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
            tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
            onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
            onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
    } else {
        // For Light Theme
        lightColorScheme(
            primary = Color(context.getColor(android.R.color.system_primary_light)),
            onPrimary = Color(context.getColor(android.R.color.system_on_primary_light)),
            primaryContainer = Color(context.getColor(android.R.color.system_primary_container_light)),
            onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_light)),
            inversePrimary = Color(context.getColor(android.R.color.system_primary_dark)),
            secondary = Color(context.getColor(android.R.color.system_secondary_light)),
            onSecondary = Color(context.getColor(android.R.color.system_on_secondary_light)),
            secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_light)),
            onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_light)),
            tertiary = Color(context.getColor(android.R.color.system_tertiary_light)),
            onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_light)),
            tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_light)),
            onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_light)),
            background = Color(context.getColor(android.R.color.system_background_light)),
            onBackground = Color(context.getColor(android.R.color.system_on_background_light)),
            surface = Color(context.getColor(android.R.color.system_surface_light)),
            onSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
            surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_light)),
            onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_light)),
            surfaceTint = Color(context.getColor(android.R.color.system_primary_light)),
            inverseSurface = Color(context.getColor(android.R.color.system_surface_dark)),
            inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
            outline = Color(context.getColor(android.R.color.system_outline_light)),
            outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_light)),
            surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_light)),
            surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_light)),
            surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_light)),
            surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_light)),
            surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_light)),
            surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_light)),
            surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_light)),
            primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
            primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
            onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
            onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
            secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
            secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
            onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
            onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
            tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
            tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
            onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
            onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant)),
            )
    }

    // Applies the chosen scheme and leaves typography and shapes at MaterialTheme's defaults. The
    // content lambda runs inside this call, so the colors are only visible to composables nested
    // in content, not to siblings of ColorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
