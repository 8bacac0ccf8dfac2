/*
 * Strips spaces and disallowed characters after lowercasing: " Anna Nowak! " becomes "annanowak".
 */
package pl.elnelor.mobile.auth

import java.util.Locale

fun normalizeAppLogin(login: String): String {
    return login.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9._-]"), "")
}
