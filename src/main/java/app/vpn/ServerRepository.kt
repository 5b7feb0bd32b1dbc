package app.vpn

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.services.AppStorage
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.model.Server
import org.json.JSONArray

/**
 * Holds the server list read from res/raw/servers.json and the selected server. Each server's
 * config (a "user_..." line and a PEM CA certificate) is kept in AppStorage under its countryName.
 */
class ServerRepository(private val context: Context, private val storage: AppStorage) {

    val serverList = MutableLiveData<List<Server>>()

    /**
     * A null value means no server is selected.
     */
    val selectedServer = MutableLiveData<Server>()

    /**
     * Stored config of the selected server, or "" when none is selected.
     */
    val selectedConfig: String
        get() {
            val server = selectedServer.value ?: return ""
            return storage.getServerConfig(server.countryName)
        }

    /**
     * Sets the value at once (not postValue), so callers see the new choice right after.
     */
    fun selectServer(server: Server) {
        storage.selectedServer = server.countryName
        selectedServer.value = server
    }

    /**
     * Reads the bundled list, stores every config and posts the list; the stored selection is
     * restored by name if that server is still in the list.
     */
    fun refreshServers() {
        val text = context.resources.openRawResource(R.raw.servers)
            .bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        val servers = arrayListOf<Server>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val server = Server(
                countryName = item.getString("countryName"),
                countryCode = item.getString("countryCode"),
                ip = item.getString("ip"),
                isPrivate = item.getBoolean("isPrivate"),
                isOptimal = item.getBoolean("isOptimal"),
                isVisible = item.getBoolean("isVisible"),
            )
            storage.setServerConfig(server.countryName, item.getString("config"))
            servers.add(server)
        }
        serverList.postValue(servers)

        val selectedName = storage.selectedServer
        servers.firstOrNull { it.countryName == selectedName }?.let {
            selectedServer.postValue(it)
        }
    }

    /**
     * Empties the stored config; getServerConfig then returns "".
     */
    fun clearConfig(server: Server) {
        storage.setServerConfig(server.countryName, "")
    }
}
