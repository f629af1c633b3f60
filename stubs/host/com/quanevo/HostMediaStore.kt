package com.quanevo

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Stand-in for the phone's media store (Robolectric has none), for the tests and the start: each
 * row inserted is a file, at the row's RELATIVE_PATH under [dir] (the app's cache unless set), whose
 * bytes the app then writes through the row's URI. The tests read it back from [files]; the start
 * prints each path through [saved]. Register it with [HostMediaStore.install].
 */
class HostMediaStore : ContentProvider() {
    val files = mutableListOf<File>()
    var dir: File? = null
    var saved: (File) -> Unit = {}

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "media"
        val folder = File(dir ?: context!!.cacheDir, values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty())
        files += File(folder.apply { mkdirs() }, "${files.size}-$name").apply { createNewFile() }
        saved(files.last())
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 1
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): HostMediaStore = Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
