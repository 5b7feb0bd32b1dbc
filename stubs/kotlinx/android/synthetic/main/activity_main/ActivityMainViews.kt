// Stand-in for the synthetic view accessors that the Kotlin Android Extensions plugin generated for
// activity_main (that plugin does not exist for current Kotlin): each one finds its view by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.fenvedex.freevpn.R
import com.google.android.material.navigation.NavigationView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)
val Activity.navView: NavigationView get() = findViewById(R.id.navView)
val Activity.connectButton: Button get() = findViewById(R.id.connectButton)
val Activity.disconnectButton: Button get() = findViewById(R.id.disconnectButton)
val Activity.secondActionButton: Button get() = findViewById(R.id.secondActionButton)
val Activity.settingsButton: Button get() = findViewById(R.id.settingsButton)
val Activity.versionText: TextView get() = findViewById(R.id.versionText)
