package com.echo.contact.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's colours: a light background, white cards, dark text and one colour per tone. */
object EchoPalette {
    val bg = Color(0xFFF3F5F8)
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFE9EDF3)
    val border = Color(0xFFD0D6E0)
    val text = Color(0xFF1B1F24)
    val textSecondary = Color(0xFF4A5260)
    val muted = Color(0xFF6B7380)
    val accent = Color(0xFF2F6FDE)
    val green = Color(0xFF1E8E4E)
    val yellow = Color(0xFFB7791F)
    val red = Color(0xFFC62828)
    val purple = Color(0xFF7B4FC9)
    val errorContainer = Color(0xFFFDE7E7)
    val warningContainer = Color(0xFFFFF4DC)
}
