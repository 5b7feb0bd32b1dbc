package compat

import java.lang.reflect.Method
import l5.b_2
import l5.c_2
import z4.f_2

open class ThrowableHelper {

    /**
     * Does nothing when no matching addSuppressed method was found at lookup.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createPolicy(): c_2 = b_2()

    /**
     * Reflection lookup runs once, on first use of this object; a missing method leaves its field
     * null.
     */
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull { it.name == "addSuppressed" && f_2.o(it.parameterTypes) == Throwable::class.java }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
