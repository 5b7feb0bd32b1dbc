package g6

data class Callbacks<T>(
    private val onClose: ((T) -> Unit)? = null,
)
