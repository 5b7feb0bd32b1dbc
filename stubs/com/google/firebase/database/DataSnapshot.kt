// Stand-in for the Firebase Realtime Database (not served here): a read-only copy of one node.
package com.google.firebase.database

/**
 * The value of one node at one moment: a String/number/boolean/list leaf, a read-only
 * Map<String, Any?> for an inner node, or null when nothing is stored there.
 */
class DataSnapshot internal constructor(
    /** Last path segment of the node, or null for the root. */
    val key: String?,
    val value: Any?
) {
    fun exists(): Boolean = value != null

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"
}
