// Stand-in for Firebase Realtime Database's Transaction, ValueEventListener and DatabaseError
// (see FirebaseDatabase.kt).
package com.google.firebase.database

object Transaction {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result
        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    /** data is what to write, or null when the handler aborted. */
    class Result internal constructor(internal val data: MutableData?)

    @JvmStatic
    fun success(resultData: MutableData): Result = Result(resultData)

    @JvmStatic
    fun abort(): Result = Result(null)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String)
