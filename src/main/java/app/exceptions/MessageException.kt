/*
 * Plain exception whose sole content is the message passed in.
 */
package app.exceptions

class MessageException(msg: String) : Exception(msg)
