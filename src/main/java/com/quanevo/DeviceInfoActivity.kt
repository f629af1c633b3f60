package com.quanevo

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale

/**
 * Device overview: model and maker from Build, Android version and build, screen from
 * DisplayMetrics, memory from ActivityManager and internal storage from StatFs.
 */
class DeviceInfoActivity : AppCompatActivity() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var btnShare: ImageButton

    private lateinit var tvDeviceModel: TextView
    private lateinit var tvDeviceManufacturer: TextView
    private lateinit var tvDeviceBrand: TextView
    private lateinit var tvDeviceName: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var tvApiLevel: TextView
    private lateinit var tvBuildNumber: TextView
    private lateinit var tvScreenResolution: TextView
    private lateinit var tvScreenDensity: TextView
    private lateinit var tvRamTotal: TextView
    private lateinit var tvRamAvailable: TextView
    private lateinit var tvStorageTotal: TextView
    private lateinit var tvStorageFree: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info)

        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        window.statusBarColor = Color.TRANSPARENT

        btnBack = findViewById(R.id.btn_back)
        btnShare = findViewById(R.id.btn_share)
        tvDeviceModel = findViewById(R.id.tv_device_model)
        tvDeviceManufacturer = findViewById(R.id.tv_device_manufacturer)
        tvDeviceBrand = findViewById(R.id.tv_device_brand)
        tvDeviceName = findViewById(R.id.tv_device_name)
        tvAndroidVersion = findViewById(R.id.tv_android_version)
        tvApiLevel = findViewById(R.id.tv_api_level)
        tvBuildNumber = findViewById(R.id.tv_build_number)
        tvScreenResolution = findViewById(R.id.tv_screen_resolution)
        tvScreenDensity = findViewById(R.id.tv_screen_density)
        tvRamTotal = findViewById(R.id.tv_ram_total)
        tvRamAvailable = findViewById(R.id.tv_ram_available)
        tvStorageTotal = findViewById(R.id.tv_storage_total)
        tvStorageFree = findViewById(R.id.tv_storage_free)

        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { shareReport() }

        populateDeviceInfo()
    }

    private fun populateDeviceInfo() {
        tvDeviceModel.text = Build.MODEL
        tvDeviceManufacturer.text = Build.MANUFACTURER
        tvDeviceBrand.text = Build.BRAND
        tvDeviceName.text = Build.DEVICE
        tvAndroidVersion.text = "Android ${Build.VERSION.RELEASE}"
        tvApiLevel.text = Build.VERSION.SDK_INT.toString()
        tvBuildNumber.text = Build.DISPLAY

        val metrics = resources.displayMetrics
        tvScreenResolution.text = "${metrics.widthPixels} x ${metrics.heightPixels} px"
        tvScreenDensity.text = "${metrics.densityDpi} dpi"

        val memoryInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        tvRamTotal.text = formatBytes(memoryInfo.totalMem)
        tvRamAvailable.text = formatBytes(memoryInfo.availMem)

        val stat = StatFs(Environment.getDataDirectory().path)
        tvStorageTotal.text = formatBytes(stat.blockCountLong * stat.blockSizeLong)
        tvStorageFree.text = formatBytes(stat.availableBlocksLong * stat.blockSizeLong)
    }

    /**
     * 1 GiB and up in GB with two decimals, smaller in MB with one, as on the other info screens.
     */
    private fun formatBytes(bytes: Long): String {
        return if (bytes >= 1024L * 1024L * 1024L) {
            String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        } else {
            String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }

    private fun shareReport() {
        val report = buildString {
            append("# Device Information Report\n\n")
            append("## Device\n")
            append("- **Model**: ${tvDeviceModel.text}\n")
            append("- **Manufacturer**: ${tvDeviceManufacturer.text}\n")
            append("- **Brand**: ${tvDeviceBrand.text}\n")
            append("- **Device**: ${tvDeviceName.text}\n\n")
            append("## System\n")
            append("- **Android Version**: ${tvAndroidVersion.text}\n")
            append("- **API Level**: ${tvApiLevel.text}\n")
            append("- **Build Number**: ${tvBuildNumber.text}\n\n")
            append("## Display\n")
            append("- **Resolution**: ${tvScreenResolution.text}\n")
            append("- **Density**: ${tvScreenDensity.text}\n\n")
            append("## Memory & Storage\n")
            append("- **Total RAM**: ${tvRamTotal.text}\n")
            append("- **Available RAM**: ${tvRamAvailable.text}\n")
            append("- **Total Storage**: ${tvStorageTotal.text}\n")
            append("- **Free Storage**: ${tvStorageFree.text}\n")
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Device Information Report: ${Build.MODEL}")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        startActivity(Intent.createChooser(intent, "Share Device Report"))
    }
}
