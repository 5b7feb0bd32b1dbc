/*
 * Exception type that carries only a message, with no cause.
 */
package app.exceptions

class ErrorException(msg: String) : Exception(msg)
