package app.services

import android.content.Context

class AppStorage(private val context: Context) {

    private val preferences = PreferenceStore(context)

    /**
     * Each server name gets its own key; an unknown name returns an empty string.
     */
    fun getServerConfig(name: String): String{
        return preferences.getString2("server_config_${name}")
    }
    fun setServerConfig(name: String, config: String){
        preferences.putString2("server_config_${name}", config)
    }

    var connectTimestamp: Long
        get() = preferences.getLong2("connect_timestamp")
        set(value) {
            preferences.putLong2("connect_timestamp", value)
        }

    /**
     * Empty means no id yet; DeviceInfo.getDeviceId generates and stores one on first use.
     */
    var deviceId: String
        get() = preferences.getString2("device_generated_id")
        set(deviceId) {
            preferences.putString2("device_generated_id", deviceId)
        }

    var experienceBar: Boolean
            get() = preferences.getBoolean2("experience_bar")
            set(value) {
                preferences.putBoolean2("experience_bar", value)
            }

    var experienceLiked: Boolean
            get() = preferences.getBoolean2("experience_liked")
            set(value) {
                preferences.putBoolean2("experience_liked", value)
            }

    var isFeedbackForBuild: Boolean
        get() = preferences.getBoolean2("is_feedback_for_build")
        set(value) {
            preferences.putBoolean2("is_feedback_for_build", value)
        }

    /**
     * Only the getter tolerates the string form; the setter always writes a Long and replaces it.
     */
    var firstAuthTimestamp: Long
        get() = try {
            preferences.getLong2("timestamp_first_auth")
        } catch (_: ClassCastException) {
            // if timestamp was previously stored as a string
            preferences.getString2("timestamp_first_auth").toLongOrNull() ?: 0L
        }
        set(value) {
            preferences.putLong2("timestamp_first_auth", value)
        }

    var lastError: String
        get() = preferences.getString2("last_error")
        set(error) = preferences.putString2("last_error", error)

    var isAskTrial: Boolean
        get() = preferences.getBoolean2("is_ask_trial")
        set(value) = preferences.putBoolean2("is_ask_trial", value)

    /**
     * Same key as isUserPaid; AdsManager checks this flag to hide every ad.
     */
    fun setUserPaid(value: Boolean) {
        preferences.putBoolean2("is_user_paid_00", value)
    }

    val isUserPaid: Boolean
        get() = preferences.getBoolean2("is_user_paid_00")

    var selectedServer: String
        get() = preferences.getString2("selected_server")
        set(name) = preferences.putString2("selected_server", name)

    /**
     * Zero means disconnected, so ending a connection must set connectTimestamp back to 0.
     */
    val isConnected: Boolean
        get() = connectTimestamp != 0L

    val isRateUsClicked: Boolean
        get() = preferences.getBoolean2("rate_us_clicked")

    fun setRateUsClicked() : Unit{
        preferences.putBoolean2("rate_us_clicked", true);
    }

}
