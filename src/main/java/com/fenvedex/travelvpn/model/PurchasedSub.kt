/*
 * Holds one purchased-subscription record for Firebase Realtime Database, with device details,
 * dates, product sku and token, all nullable strings defaulting to empty so a no-argument
 * constructor exists.
 */
package com.fenvedex.travelvpn.model

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class PurchasedSub(
    var device: String? = "",
    var osVersion: String? = "",
    var appVersion: String? = "",
    var locale: String? = "",
    var locationCountry: String? = "",
    var currentDate: String? = "",
    var purchaseDateLong: String? = "",
    var purchaseDate: String? = "",
    var firstAuthDate: String? = "",
    var deviceId: String? = "",
    var sku: String? = "",
    var token: String? = ""
)
