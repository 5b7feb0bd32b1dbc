/*
 * Typed, named properties over PreferenceStore keys for VPN connection state, device id, paid
 * status, feedback and rating flags and per-server config. Each getter reads straight from
 * preferences, so missing keys give false, 0 or an empty string.
 */
package app.services

import android.content.Context

class AppStorage(private val context: Context) {

    private val preferences = PreferenceStore(context)

    /**
     * Keys are built per server, e.g. name de reads server_config_de, so each server keeps its own
     * stored config.
     */
    fun getServerConfig(name: String): String{
        return preferences.getString("server_config_${name}")
    }
    fun setServerConfig(name: String, config: String){
        preferences.putString("server_config_${name}", config)
    }

    /**
     * Also drives isConnected: any nonzero value counts as connected, so only 0 reads as
     * disconnected.
     */
    var connectTimestamp: Long
        get() = preferences.getLong("connect_timestamp")
        set(value) {
            preferences.putLong("connect_timestamp", value)
        }

    var deviceId: String
        get() = preferences.getString("device_generated_id")
        set(deviceId) {
            preferences.putString("device_generated_id", deviceId)
        }

    var experienceBar: Boolean
            get() = preferences.getBoolean("experience_bar")
            set(value) {
                preferences.putBoolean("experience_bar", value)
            }

    var experienceLiked: Boolean
            get() = preferences.getBoolean("experience_liked")
            set(value) {
                preferences.putBoolean("experience_liked", value)
            }

    var isFeedbackForBuild: Boolean
        get() = preferences.getBoolean("is_feedback_for_build")
        set(value) {
            preferences.putBoolean("is_feedback_for_build", value)
        }

    var firstAuthTimestamp: Long
        get() = try {
            preferences.getLong("timestamp_first_auth")
        } catch (_: ClassCastException) {
            // if timestamp was previously stored as a string
            preferences.getString("timestamp_first_auth").toLongOrNull() ?: 0L
        }
        set(value) {
            // Writing always stores a long, replacing any string value under the key.
            preferences.putLong("timestamp_first_auth", value)
        }

    var lastError: String
        get() = preferences.getString("last_error")
        set(error) = preferences.putString("last_error", error)

    var isAskTrial: Boolean
        get() = preferences.getBoolean("is_ask_trial")
        set(value) = preferences.putBoolean("is_ask_trial", value)

    /**
     * Paid status is written only through this method; isUserPaid below is read-only.
     */
    fun setUserPaid(value: Boolean) {
        preferences.putBoolean("is_user_paid_00", value)
    }

    val isUserPaid: Boolean
        get() = preferences.getBoolean("is_user_paid_00")

    var selectedServer: String
        get() = preferences.getString("selected_server")
        set(name) = preferences.putString("selected_server", name)

    val isConnected: Boolean
        get() = connectTimestamp != 0L

    val isRateUsClicked: Boolean
        get() = preferences.getBoolean("rate_us_clicked")

    fun setRateUsClicked() : Unit{
        preferences.putBoolean("rate_us_clicked", true);
    }

}
