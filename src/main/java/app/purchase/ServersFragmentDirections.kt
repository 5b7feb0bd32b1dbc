/*
 * Builds the navigation action from the servers screen to the purchase screen, carrying an
 * isFirstTime flag that defaults to false.
 */
package app.purchase

import android.os.Bundle
import com.fenvedex.freevpn.R
import androidx.navigation.NavDirections

abstract class ServersFragmentDirections private constructor() {
  companion object {
    fun actionToPurchaseFragment(isFirstTime: Boolean = false): NavDirections = ActionToPurchase(isFirstTime)

    private class ActionToPurchase(
        private val isFirstTime: Boolean
    ) : NavDirections {
        private val actionId: Int = R.id.action_serversFragment_to_purchaseFragment

        override fun getActionId(): Int = actionId

        // A fresh Bundle is built on each call, holding the flag under the key isFirstTime.
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("isFirstTime", this.isFirstTime)
            return result
        }

        override fun equals(`object`: Any?): Boolean {
            if (this === `object`) {
                return true
            }
            // Comparing runtime classes rejects null and any other NavDirections type before the
            // cast below.
            if (`object`?.javaClass != javaClass) {
                return false
            }
            `object` as ActionToPurchase
            if (this.isFirstTime != `object`.isFirstTime) {
                return false
            }
            return true
        }

        // Equality depends only on isFirstTime, so the hash is just that flag: true gives 1 and
        // false gives 0, consistent with equals.
        override fun hashCode(): Int {
            return if (this.isFirstTime) 1 else 0
        }

        override fun toString(): String =
            "ActionServersFragmentToPurchaseFragment(isFirstTime=${this.isFirstTime})"
    }
  }
}
