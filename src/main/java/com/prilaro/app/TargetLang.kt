/*
 * Lists the output languages, each with a Locale and a short code.
 */
package com.prilaro.app

import java.util.Locale

enum class TargetLang(val locale: Locale, val code: String) {
    DE(Locale.GERMAN, "de"),
    EN(Locale.ENGLISH, "en"),
    IT(Locale.ITALIAN, "it"),
}
