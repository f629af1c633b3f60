package com.quanevo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Before Q, saving into the public folders or the media store needs WRITE_EXTERNAL_STORAGE.
 * Registered as a property initializer, as every launcher must be; [save] runs again once the
 * permission is granted.
 */
internal fun AppCompatActivity.storagePermissionLauncher(deniedMessage: String, save: () -> Unit): ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            save()
        } else {
            Toast.makeText(this, deniedMessage, Toast.LENGTH_SHORT).show()
        }
    }

/** Asks for the permission and returns true when the save must wait for it. */
internal fun AppCompatActivity.awaitsStoragePermission(launcher: ActivityResultLauncher<String>): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        return false
    }
    launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return true
}
