/*
 * Pairs a login with a password; private, so usable only within this file.
 */
package pl.elnelor.mobile.ui

private data class QuickLoginPreset(val login: String, val password: String)
