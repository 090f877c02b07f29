@file:JvmName("NazarNotificationKt")

package com.mitania.nazar.layer_b

import java.util.Locale

/**
 * The locale is checked on each call. Every language other than Turkish gets the English text.
 */
fun tx(tr: String, en: String): String =
    if (Locale.getDefault().language.equals("tr", ignoreCase = true)) tr else en
