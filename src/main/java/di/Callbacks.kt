/*
 * Wraps an optional close callback that takes a T; it is null when omitted.
 */
package di

data class Callbacks<T>(
    private val onClose: ((T) -> Unit)? = null,
)
