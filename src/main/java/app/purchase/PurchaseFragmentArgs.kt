/*
 * Rebuilds the purchase screen's navigation arguments from a Bundle.
 */
package app.purchase

import android.os.Bundle

import androidx.navigation.NavArgs

data class PurchaseFragmentArgs(
    val isFirstTime: Boolean,
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PurchaseFragmentArgs {
            // The class loader is set before any read from the bundle.
            bundle.classLoader = PurchaseFragmentArgs::class.java.classLoader
            val isFirstTime: Boolean =
                if (bundle.containsKey("isFirstTime")) {
                    bundle.getBoolean("isFirstTime")
                } else {
                    // A bundle without the isFirstTime key yields false.
                    false
                }
            return PurchaseFragmentArgs(isFirstTime)
        }
    }
}
