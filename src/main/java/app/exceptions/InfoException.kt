/*
 * Exception type holding a message string and no wrapped cause.
 */
package app.exceptions

class InfoException(msg: String) : Exception(msg)
