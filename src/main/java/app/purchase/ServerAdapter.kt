/*
 * Binds a list of Server items into RecyclerView rows, showing for each row the selection check
 * mark, a VIP or free label and a debug label. Callers replace the whole list through setServers
 * and the highlighted server through setSelectedServer, and each of these rebinds every row. A tap
 * goes to onServerSelected, except on a private server while isPurchased is false, which calls
 * showPurchases instead.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.model.Server

class ServerAdapter(
    private val isPurchased: Boolean,
    private val onServerSelected: (Server) -> Unit,
    private val showPurchases: () -> Unit
) : RecyclerView.Adapter<ServerAdapter.ServerViewHolder>() {
   private val servers = arrayListOf<Server>()
    private var selectedServer: Server? = null
    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val server = servers[position]
        holder.nameText.text = server.countryName
        holder.iconView.setImageResource(server.icon)

        // Selection is matched by countryName, so two servers sharing a country name would both
        // show the check mark.
        if (server.countryName == selectedServer?.countryName) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.GONE
        }
        if (server.isPrivate){
            holder.freeText.visibility = View.GONE
            holder.vipText.visibility = View.VISIBLE
        }else{
            holder.freeText.visibility = View.VISIBLE
            holder.vipText.visibility = View.GONE
        }
        // The debug label appears only for servers whose isVisible is false.
        if (server.isVisible){
            holder.debugText.visibility = View.GONE
        }else{
            holder.debugText.visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener {
            // isPurchased is fixed when the adapter is constructed, so a purchase made later only
            // unlocks private rows once a new adapter is built.
            if (server.isPrivate && !isPurchased) {
                showPurchases()
            } else {
                onServerSelected(server)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    fun setSelectedServer(_server: Server) {
        selectedServer = _server
        notifyDataSetChanged()
    }

    fun setServers(_servers: List<Server>){
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // do not alter the rows.
        servers.clear()
        servers.addAll(_servers)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return servers.size
    }

    class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.tvName)
        val vipText: TextView = view.findViewById(R.id.tvVip)
        val debugText: TextView = view.findViewById(R.id.tvDebug)
        val iconView: ImageView = view.findViewById(R.id.ivIcon)
        val freeText: TextView = view.findViewById(R.id.tvFree)
        val selectedIcon: ImageView = view.findViewById(R.id.ivSelected)


    }
}
