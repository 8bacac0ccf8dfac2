package pl.elnelor.mobile.ui.theme

import androidx.compose.material3.Typography

/** Material 3's type scale as it comes. */
val Typography = Typography()
