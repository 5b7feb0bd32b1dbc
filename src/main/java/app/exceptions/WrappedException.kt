/*
 * Exception pairing a new message with the exception that caused it.
 */
package app.exceptions

class WrappedException(msg: String, parent: Exception) : Exception(msg, parent)
