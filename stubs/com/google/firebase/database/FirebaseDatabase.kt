// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, which the
// registry doesn't serve; the game server is not rebuilt). It holds one tree a database URL in
// this process, so every screen of the app, and two players of one room, read and write the same
// data. Values are stored as Firebase stores them (maps, strings, booleans, longs and doubles;
// lists become maps keyed "0", "1"...; null or an empty map deletes), writes complete through
// tasks, and listeners are called back on the main thread, as the real client does.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private var root: Any? = null
    private var pushCount = 0L
    private val listenings = mutableListOf<Listening>()

    private class Listening(val query: Query, val listener: ValueEventListener, var last: Any?)

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    /** Keys that sort in the order they were made, as the real push keys do. */
    internal fun pushKey(): String = synchronized(this) {
        "-%013d%06d".format(System.currentTimeMillis(), pushCount++)
    }

    internal fun valueAt(path: List<String>): Any? = synchronized(this) { valueAt(root, path) }

    /** Applies every write at once, then tells the listeners whose data changed. */
    internal fun write(writes: Map<List<String>, Any?>): Task<Void> {
        val changed = synchronized(this) {
            for ((path, value) in writes) root = put(root, path, normalize(value))
            listenings.filter { it.query.evaluate(root) != it.last }.onEach { it.last = it.query.evaluate(root) }
        }
        for (listening in changed) deliver(listening, listening.last)
        return Tasks.forResult(null)
    }

    internal fun listen(query: Query, listener: ValueEventListener, continuing: Boolean) {
        if (continuing) {
            val listening = synchronized(this) {
                Listening(query, listener, query.evaluate(root)).also { listenings += it }
            }
            deliver(listening, listening.last)
        } else {
            main { listener.onDataChange(DataSnapshot(query.path.lastOrNull(), synchronized(this) { query.evaluate(root) })) }
        }
    }

    internal fun unlisten(listener: ValueEventListener) {
        synchronized(this) { listenings.removeAll { it.listener === listener } }
    }

    /** Runs the handler on the data at the path as it is, and writes its result unless it aborts. */
    internal fun transact(path: List<String>, handler: Transaction.Handler) = main {
        val result = handler.doTransaction(MutableData(MutableData.Box(valueAt(path)), emptyList()))
        result.data?.let { write(mapOf(path to it.box.value)) }
        handler.onComplete(null, result.data != null, DataSnapshot(path.lastOrNull(), valueAt(path)))
    }

    private fun deliver(listening: Listening, data: Any?) = main {
        // A listener removed before its turn hears nothing more.
        if (synchronized(this) { listening in listenings }) {
            listening.listener.onDataChange(DataSnapshot(listening.query.path.lastOrNull(), data))
        }
    }

    private fun main(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = getInstance("")

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) {
            instances.getOrPut(url) { FirebaseDatabase() }
        }

        internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** Integer keys first, by number, then the others as text: the order of the real tree. */
        internal val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        /** The order of orderByChild: null, false, true, numbers, strings, then objects. */
        internal fun valueOrder(a: Any?, b: Any?): Int {
            fun rank(v: Any?) = when (v) {
                null -> 0
                false -> 1
                true -> 2
                is Number -> 3
                is String -> 4
                else -> 5
            }
            val byRank = rank(a).compareTo(rank(b))
            return when {
                byRank != 0 -> byRank
                a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
                a is String && b is String -> a.compareTo(b)
                else -> 0
            }
        }

        internal fun valueAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { value, key -> (value as? Map<*, *>)?.get(key) }

        /** A copy of node with value at path; nodes are never changed once built, so snapshots can share them. */
        internal fun put(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val map = TreeMap<String, Any?>(keyOrder)
            (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
            val child = put(map[path[0]], path.drop(1), value)
            if (child == null) map.remove(path[0]) else map[path[0]] = child
            return map.ifEmpty { null }
        }

        internal fun normalize(value: Any?): Any? = when (value) {
            is Map<*, *> -> TreeMap<String, Any?>(keyOrder).apply {
                value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
            }.ifEmpty { null }
            is List<*> -> normalize(value.withIndex().associate { it.index.toString() to it.value })
            is Array<*> -> normalize(value.toList())
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }
    }
}
