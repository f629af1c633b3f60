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
 * The phone's media store for tests (Robolectric has none): each row inserted is a file in the
 * app's cache, which a test reads back from [files]. Register it with [TestMediaStore.install].
 */
class TestMediaStore : ContentProvider() {
    val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "media"
        files += File(context!!.cacheDir, "${files.size}-$name").apply { createNewFile() }
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 1
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
