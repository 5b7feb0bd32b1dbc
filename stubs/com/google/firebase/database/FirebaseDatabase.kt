// Stand-in for the Firebase Realtime Database (not served here): a small in-memory tree.
package com.google.firebase.database

import java.lang.reflect.Modifier
import java.util.Collections
import java.util.TreeMap

/**
 * One process-wide tree of nested maps. Stored maps are never changed in place: a write copies
 * the maps along its path, so snapshots can share them safely. Listeners are told synchronously
 * on the writing thread, and only when the value at their node really changed.
 */
class FirebaseDatabase private constructor() {

    private class Registration(val path: List<String>, val listener: ValueEventListener) {
        var last: Any? = null
    }

    private val lock = Any()
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    internal fun snapshot(path: List<String>): DataSnapshot =
        DataSnapshot(path.lastOrNull(), synchronized(lock) { nodeAt(root, path) })

    internal fun write(path: List<String>, value: Any?) {
        val plain = toPlain(value)
        synchronized(lock) { root = updated(root, path, 0, plain) }
        notifyChanged(path)
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        val registration = Registration(path, listener)
        val now = synchronized(lock) {
            registration.last = nodeAt(root, path)
            registrations.add(registration)
            registration.last
        }
        listener.onDataChange(DataSnapshot(path.lastOrNull(), now))
    }

    /**
     * Tells every listener at, above or below [changed] whose value differs from what it was last
     * told. Works on a copy of the list and re-reads each value just before telling it, so
     * listeners may write (or register) from inside a callback.
     */
    private fun notifyChanged(changed: List<String>) {
        val affected = synchronized(lock) {
            registrations.filter { isPrefix(it.path, changed) || isPrefix(changed, it.path) }
        }
        for (registration in affected) {
            val now = synchronized(lock) {
                val current = nodeAt(root, registration.path)
                if (current == registration.last) return@synchronized NOT_CHANGED
                registration.last = current
                current
            }
            if (now !== NOT_CHANGED) {
                registration.listener.onDataChange(DataSnapshot(registration.path.lastOrNull(), now))
            }
        }
    }

    companion object {
        private val instance = FirebaseDatabase()
        private val NOT_CHANGED = Any()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        private fun isPrefix(prefix: List<String>, path: List<String>): Boolean =
            prefix.size <= path.size && prefix == path.subList(0, prefix.size)

        private fun nodeAt(node: Any?, path: List<String>): Any? {
            var current = node
            for (segment in path) current = (current as? Map<*, *>)?.get(segment) ?: return null
            return current
        }

        /** A copy of [node] with [value] at path[from..]; empty maps collapse to null (removed). */
        private fun updated(node: Any?, path: List<String>, from: Int, value: Any?): Any? {
            if (from == path.size) return value
            val map = TreeMap<String, Any?>()
            if (node is Map<*, *>) node.forEach { (k, v) -> map[k as String] = v }
            val child = updated(map[path[from]], path, from + 1, value)
            if (child == null) map.remove(path[from]) else map[path[from]] = child
            return if (map.isEmpty()) null else Collections.unmodifiableMap(map)
        }

        /**
         * Turns a value into plain stored data: strings, numbers and booleans as they are, maps
         * copied (null entries dropped), and any other object (the app's data classes) as a map of
         * its declared instance fields by property name (null fields dropped).
         */
        private fun toPlain(value: Any?): Any? = when (value) {
            null, is String, is Number, is Boolean -> value
            is Map<*, *> -> plainMap(value.entries.map { (k, v) -> k.toString() to v })
            else -> plainMap(beanProperties(value))
        }

        private fun plainMap(entries: List<Pair<String, Any?>>): Any? {
            val map = TreeMap<String, Any?>()
            for ((key, v) in entries) toPlain(v)?.let { map[key] = it }
            return if (map.isEmpty()) null else Collections.unmodifiableMap(map)
        }

        private fun beanProperties(bean: Any): List<Pair<String, Any?>> {
            val type = bean.javaClass
            require(!type.name.startsWith("java.") && !type.name.startsWith("kotlin.")) {
                "Cannot store a value of type ${type.name}"
            }
            val seen = HashSet<String>()
            val result = ArrayList<Pair<String, Any?>>()
            var c: Class<*>? = type
            while (c != null && c != Any::class.java) {
                for (field in c.declaredFields) {
                    val m = field.modifiers
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || field.isSynthetic) continue
                    if ('$' in field.name || !seen.add(field.name)) continue
                    field.isAccessible = true
                    result.add(field.name to field.get(bean))
                }
                c = c.superclass
            }
            return result
        }
    }
}
