// Stand-in for Firebase Realtime Database's DataSnapshot and MutableData (see FirebaseDatabase.kt):
// read-only and writable views of a part of the in-process tree. getValue(Class) maps the data to
// the class through Gson.
package com.google.firebase.database

import com.google.gson.Gson

class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val keys = FirebaseDatabase.splitPath(path)
        return DataSnapshot(keys.lastOrNull() ?: key, FirebaseDatabase.valueAt(value, keys))
    }

    fun exists(): Boolean = value != null

    fun <T> getValue(valueType: Class<T>): T? = value?.let { gson.fromJson(gson.toJsonTree(it), valueType) }

    private companion object {
        val gson = Gson()
    }
}

class MutableData internal constructor(internal val box: Box, private val path: List<String>) {

    /** The data a transaction works on: the value at its place when it began. */
    internal class Box(var value: Any?)

    val value: Any?
        get() = FirebaseDatabase.valueAt(box.value, path)

    fun child(path: String): MutableData = MutableData(box, this.path + FirebaseDatabase.splitPath(path))

    fun setValue(value: Any?) {
        box.value = FirebaseDatabase.put(box.value, path, FirebaseDatabase.normalize(value))
    }
}
