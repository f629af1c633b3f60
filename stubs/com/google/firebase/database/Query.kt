// Stand-in for Firebase Realtime Database's Query and DatabaseReference (see FirebaseDatabase.kt):
// a place in the in-process tree, with the queries, writes, transactions and listeners the app
// calls.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equalValue: Any? = null,
    private val first: Int? = null,
    private val last: Int? = null
) {
    fun orderByChild(path: String): Query = Query(database, this.path, path, equalValue, first, last)

    fun equalTo(value: String?): Query = Query(database, path, orderBy, value, first, last)

    fun limitToFirst(limit: Int): Query = Query(database, path, orderBy, equalValue, limit, last)

    /**
     * Unlike the real Query, which throws when a limit is already set, this keeps both limits.
     */
    fun limitToLast(limit: Int): Query = Query(database, path, orderBy, equalValue, first, limit)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener, true)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(this, listener, false)

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)

    /** The data this query sees in the tree: its children ordered, filtered and limited. */
    internal fun evaluate(root: Any?): Any? {
        val node = FirebaseDatabase.valueAt(root, path)
        if (orderBy == null && first == null && last == null || node !is Map<*, *>) return node
        val childPath = FirebaseDatabase.splitPath(orderBy ?: "")
        fun orderValue(entry: Map.Entry<*, *>) = FirebaseDatabase.valueAt(entry.value, childPath)
        var entries = node.entries.sortedWith { a, b ->
            FirebaseDatabase.valueOrder(orderValue(a), orderValue(b))
                .takeIf { it != 0 } ?: FirebaseDatabase.keyOrder.compare(a.key as String, b.key as String)
        }
        if (equalValue != null) entries = entries.filter { orderValue(it) == equalValue }
        first?.let { entries = entries.take(it) }
        last?.let { entries = entries.takeLast(it) }
        return entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to it.value }.ifEmpty { null }
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    fun push(): DatabaseReference = child(database.pushKey())

    fun setValue(value: Any?): Task<Void> = database.write(mapOf(path to value))

    /** Writes every path of the map (relative to this place, "a/b" reaching down) in one go. */
    fun updateChildren(update: Map<String, Any>): Task<Void> =
        database.write(update.entries.associate { (path + FirebaseDatabase.splitPath(it.key)) to it.value })

    fun removeValue(): Task<Void> = setValue(null)

    /**
     * Here the handler runs once, on the main thread, on the tree's current value; the real client
     * may call doTransaction several times, first with a cached value that can be null.
     */
    fun runTransaction(handler: Transaction.Handler) = database.transact(path, handler)
}
