package com.weldevex.weldevexApp

/**
 * Kinds of customer display: none, segment display, or full screen.
 */
enum class SunmiDisplayType {
    NONE,          // Pas d'écran client
    LCD_SEGMENTS,  // Écran segments
    LCD_SCREEN     // Écran LCD complet
}
