package com.fenvedex.freevpn.model

import com.fenvedex.freevpn.R

data class Server(
    var countryName: String = "",
    var countryCode: String = "",
    var ip: String = "",
    var isPrivate: Boolean = false,
    var isOptimal: Boolean = false,
    var isVisible: Boolean = false,
) {
    /**
     * Declared outside the constructor, so ping is left out of equals, hashCode, copy and
     * toString.
     */
    var ping = 0

    /**
     * Exact, case-sensitive match; "UK" and "GB" share one flag, and any other code, including
     * empty, shows ic_optimal.
     */
    val icon: Int
        get() = when (countryCode) {
            "NETFLIX" -> R.drawable.ic_netflix
            "AT" -> R.drawable.flag_at
            "AU" -> R.drawable.flag_au
            "DK" -> R.drawable.flag_dk
            "FI" -> R.drawable.flag_fi
            "FR" -> R.drawable.flag_fr
            "DE" -> R.drawable.flag_de
            "HU" -> R.drawable.flag_hu
            "IN" -> R.drawable.flag_in
            "ID" -> R.drawable.flag_id
            "JP" -> R.drawable.flag_jp
            "NL" -> R.drawable.flag_nl
            "NO" -> R.drawable.flag_no
            "SG" -> R.drawable.flag_sg
            "UK", "GB" -> R.drawable.flag_gb
            "US" -> R.drawable.flag_us
            "CA" -> R.drawable.flag_ca
            "CY" -> R.drawable.flag_cy
            "PT" -> R.drawable.flag_pt
            "BG" -> R.drawable.flag_bg
            "TH" -> R.drawable.flag_th
            else -> R.drawable.ic_optimal
        }
}
