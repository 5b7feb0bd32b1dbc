/*
 * Reads app, device and locale details from Android and keeps a device id in AppStorage that is
 * chosen once and reused.
 */
package app.services

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.UUID

class DeviceInfo(
    private val context: Context,
    private val storage: AppStorage,
) {

    fun getAppVersion(): String {
        val pm: PackageManager = context.packageManager
        val packageInfo: PackageInfo? = try {
            pm.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        // An unknown package yields an empty string rather than an exception.
        return if (packageInfo != null) packageInfo.versionName else ""
    }

    fun getDeviceId(): String {
        // The first call stores ANDROID_ID, or a random UUID when that is null or empty; later
        // calls return the stored value, so the id lasts until app data is cleared.
        if (storage.deviceId.isEmpty()) {
            var uniqueID =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (uniqueID == null || uniqueID.isEmpty()) {
                uniqueID = UUID.randomUUID().toString()
            }
            storage.deviceId = uniqueID
            return uniqueID
        }
        return storage.deviceId
    }

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun getCountry(): String{
        val config = context.resources.configuration
        // Display name of the configured locale's country in the default locale, e.g. United
        // States for en_US, or empty when the locale has no country.
        return config.locale.displayCountry ?: ""
    }

    fun getNetworkCountry(): String{
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkCountryIso
    }

    fun getLocale(): String{
        val config = context.resources.configuration
        return config.locale.toString()
    }

    fun isEmulator(): Boolean = false

}
