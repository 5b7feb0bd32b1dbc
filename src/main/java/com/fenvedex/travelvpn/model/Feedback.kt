/*
 * Holds one feedback report as Firebase Realtime Database fields, all nullable strings that
 * default to empty, with flags and dates kept as text.
 */
package com.fenvedex.travelvpn.model

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Stored fields that this class lacks are skipped instead of failing the read, and the defaults
 * give the no-argument constructor Firebase needs.
 */
@IgnoreExtraProperties
data class Feedback(
    var device: String? = "",
    var os_version: String? = "",
    var app_version: String? = "",
    var details_msg: String? = "",
    var locale: String? = "",
    var date: String? = "",
    var server_last_connected: String? = "",
    var locationCountry: String? = "",
    var was_connected_once: String? = "",
    var connection_error_msg: String? = "",
    var first_auth_date: String? = "",
    var user_paid: String? = "",
    var isVpnConnected: String? = "",
    var email: String? = "",
    var protocol: String? = ""
)
