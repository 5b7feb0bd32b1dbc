/*
 * Builds the navigation actions that leave the VPN screen. Actions without arguments are plain
 * ActionOnlyNavDirections wrapping a resource id, while the purchase and feedback actions are
 * private classes that put one Boolean into the argument Bundle and compare by that value. The
 * feedback action writes its flag under isConnected, the key that FeedbackFragmentArgs.fromBundle
 * reads.
 */
package app.purchase

import android.os.Bundle
import com.fenvedex.freevpn.R
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

abstract class VpnFragmentDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action id and an empty argument Bundle.
     */
    fun actionToServers(): NavDirections = ActionOnlyNavDirections(R.id.action_vpnFragment_to_serversFragment)

    fun actionToPurchase(isFirstTime: Boolean = false): NavDirections = ActionToPurchase(isFirstTime)

    fun actionToDisconnectDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_vpnFragment_to_disconnectDialog)

    /**
     * isConnected has no default, so every caller must state the current connection state.
     */
    fun actionToFeedback(isConnected: Boolean): NavDirections = ActionToFeedback(isConnected)

    fun actionToBrowser(): NavDirections = ActionOnlyNavDirections(R.id.action_vpnFragment_to_browserActivity)

    fun actionToProtocols(): NavDirections =
        ActionOnlyNavDirections(R.id.action_vpnFragment_to_protocolsFragment)

    private class ActionToPurchase(
        private val isFirstTime: Boolean
    ) : NavDirections {
        private val actionId: Int = R.id.action_vpnFragment_to_purchaseFragment

        override fun getActionId(): Int = actionId

        // Each call returns a new Bundle with isFirstTime stored under that exact key.
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("isFirstTime", this.isFirstTime)
            return result
        }

        override fun equals(`object`: Any?): Boolean {
            if (this === `object`) {
                return true
            }
            // Null and other action types fail this runtime class check before the cast.
            if (`object`?.javaClass != javaClass) {
                return false
            }
            `object` as ActionToPurchase
            if (this.isFirstTime != `object`.isFirstTime) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return if (this.isFirstTime) 1 else 0
        }

        override fun toString(): String =
            "ActionVpnFragmentToPurchaseFragment(isFirstTime=${this.isFirstTime})"
    }

    private class ActionToFeedback(
        private val isConnected: Boolean
    ) : NavDirections {
        private val actionId: Int = R.id.action_vpnFragment_to_feedbackFragment

        override fun getActionId(): Int = actionId

        override fun getArguments(): Bundle {
            val result = Bundle()
            // When this key is missing on the receiving side, FeedbackFragmentArgs falls back to
            // false.
            result.putBoolean("isConnected", this.isConnected)
            return result
        }

        override fun equals(`object`: Any?): Boolean {
            if (this === `object`) {
                return true
            }
            if (`object`?.javaClass != javaClass) {
                return false
            }
            `object` as ActionToFeedback
            if (this.isConnected != `object`.isConnected) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            // For example, an action built with true hashes to 1 and equals only another
            // ActionToFeedback built with true.
            return if (this.isConnected) 1 else 0
        }

        override fun toString(): String =
            "ActionVpnFragmentToFeedbackFragment(isConnected=${this.isConnected})"
    }
  }
}
