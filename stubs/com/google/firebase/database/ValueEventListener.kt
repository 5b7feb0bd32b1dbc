// Stand-in for the Firebase Realtime Database (not served here): listener for a node's value.
package com.google.firebase.database

/** Told the node's value when registered and again whenever that value changes. */
interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
