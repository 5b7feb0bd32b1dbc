/*
 * Reads the feedback destination's isConnected flag back out of a navigation Bundle; when the key
 * is absent the flag defaults to false instead of failing.
 */
package app.purchase

import android.os.Bundle
import androidx.navigation.NavArgs

data class FeedbackFragmentArgs(
  val isConnected: Boolean
) : NavArgs {
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): FeedbackFragmentArgs {
      bundle.classLoader = FeedbackFragmentArgs::class.java.classLoader
      val __isConnected : Boolean
      if (bundle.containsKey("isConnected")) {
        __isConnected = bundle.getBoolean("isConnected")
      } else {
        __isConnected = false
      }
      return FeedbackFragmentArgs(__isConnected)
    }
  }
}
