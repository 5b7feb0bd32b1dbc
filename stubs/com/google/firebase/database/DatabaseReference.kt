// Stand-in for the Firebase Realtime Database (not served here): a path into the in-memory tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A location in the tree; all work is done at once on the caller's thread. */
class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /** A location below this one; [path] may hold several '/'-separated segments. */
    fun child(path: String): DatabaseReference =
        DatabaseReference(database, this.path + FirebaseDatabase.splitPath(path))

    /** Stores [value] here (beans become maps of their properties); null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        return Tasks.forResult<Void>(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    /** A completed task holding a snapshot of the node now. */
    fun get(): Task<DataSnapshot> = Tasks.forResult(database.snapshot(path))

    /** Tells [listener] the current value now and again after every change of it. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    /** Tells [listener] the current value once, now. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) =
        listener.onDataChange(database.snapshot(path))

    override fun toString(): String = "DatabaseReference(/" + path.joinToString("/") + ")"
}
