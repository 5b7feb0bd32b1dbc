package g6

import j5.l_2

data class Callbacks(
    private val onClose: l_2? = null,
)
