/*
 * A message-only IllegalArgumentException subtype, so handlers of IllegalArgumentException also
 * catch it.
 */
package pl.elnelor.mobile.updates

class UpdateManifestValidationException(message: String) : IllegalArgumentException(message)
