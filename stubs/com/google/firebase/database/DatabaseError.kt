// Stand-in for the Firebase Realtime Database (not served here): an error passed to onCancelled.
package com.google.firebase.database

/** An error reported to [ValueEventListener.onCancelled]; the in-memory tree never raises one. */
class DatabaseError(val message: String) {
    override fun toString(): String = "DatabaseError: $message"
}
