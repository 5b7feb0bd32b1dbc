/*
 * ViewIds holds plain aliases of the generated R.id integers. For example, ViewIds.vpnButton has
 * exactly the value of R.id.vpnButton, so lookups through it find the same views.
 */
package styleables

import com.fenvedex.freevpn.R

/**
 * The views of fragment_vpn that VpnFragment reads.
 */
object ViewIds {
    val serverSelectLayout = R.id.serverSelectLayout
    val vpnButton = R.id.vpnButton
    val likeButton = R.id.likeButton
    val dislikeButton = R.id.dislikeButton
    val experienceLayout = R.id.experienceLayout
    val countryName = R.id.countryName
    val countryFlag = R.id.countryFlag
    val serverIp = R.id.serverIp
    val connectionStatus = R.id.connectionStatus
    val paidLayout = R.id.paidLayout
    val protocolTitle = R.id.protocolTitle
    val premiumFeatures = R.id.premiumFeatures
    val nativeAdMainBottom = R.id.nativeAdMainBottom
    val purchaseButton = R.id.purchaseButton
}
