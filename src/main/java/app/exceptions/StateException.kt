/*
 * Module-internal exception carrying a message, invisible outside this Kotlin module.
 */
package app.exceptions

internal class StateException(msg: String): Exception(msg)
