/*
 * Calls Throwable.addSuppressed through reflection, so on a runtime whose Throwable lacks that
 * method the call does nothing. The lookup runs once, on first use of ThrowableMethods, and is
 * then cached.
 */
package compat

import java.lang.reflect.Method
import kotlin.random.Random
import kotlin.random.asKotlinRandom

open class ThrowableHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = java.util.Random().asKotlinRandom()

    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Requiring exactly one Throwable parameter keeps any overload with other arguments
            // from being picked.
            addSuppressedMethod = methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
