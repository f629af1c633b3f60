/*
 * Drives a compass screen: accelerometer and magnetometer readings are combined into a rotation
 * matrix, and the azimuth is taken from it. That azimuth is optionally shifted by the local
 * magnetic declination, smoothed, and pushed to a CompassView and several text labels. Location
 * comes from the most accurate cached position, with an IP-based lookup when none exists; a cached
 * position also supplies the declination and, through a background Geocoder call, a city label.
 * The sensor listener is registered in onResume and removed in onPause, and initViews must bind
 * the views before initSensors or any listener touches them. Side features lock a target course,
 * open a map, draw a shareable PNG of the reading, and show calibration and help dialogs.
 */
package com.quanevo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The activity is its own SensorEventListener, so one instance is registered for both sensors and
 * removed with a single unregister call; onSensorChanged tells the readings apart by sensor type.
 */
class CompassActivity : AppCompatActivity(), SensorEventListener {

    // Views
    private lateinit var btnBack: ImageButton
    private lateinit var btnTarget: ImageButton

    private lateinit var compassView: CompassView
    private lateinit var tvHeadingDirection: TextView
    private lateinit var tvHeadingDegree: TextView
    /**
     * Internal rather than private, so other code in the module can reach this label. It shows
     * either city and country or raw coordinates, and its text is copied into the shared image and
     * share message.
     */
    internal lateinit var tvLocation: TextView

    // Stats & live labels
    private lateinit var tvStatsHeading: TextView
    private lateinit var tvStatsHeadingLbl: TextView
    private lateinit var tvStatsBearing: TextView
    private lateinit var tvStatsAccuracy: TextView
    private lateinit var tvStatsMagField: TextView
    private lateinit var tvAccuracyStatusBold: TextView

    // Action buttons
    private lateinit var btnShare: CardView
    private lateinit var btnCalibrate: CardView
    private lateinit var btnHelp: CardView
    private lateinit var btnActionCalibrate: View

    private lateinit var btnTrueNorth: CardView
    private lateinit var btnMapView: CardView
    private lateinit var ivTrueNorthIcon: ImageView
    private lateinit var tvTrueNorthLabel: TextView

    // Bottom panel status items
    private lateinit var tvTypeVal: TextView
    private lateinit var ivTypeMagnet: ImageView
    private lateinit var tvTrueNorthStatus: TextView
    private lateinit var vTrueNorthDot: View

    // Sensors
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null

    /**
     * Latest raw accelerometer and magnetometer vectors, overwritten by each event. The rotation
     * matrix is built only from these stored copies, so a reading from one sensor is paired with
     * the most recent reading of the other.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)

    /**
     * rMatrix is a 3×3 rotation matrix stored row by row, and orientationAngles receives azimuth,
     * pitch and roll in radians; both arrays are reused for every event instead of allocated per
     * reading.
     */
    private val rMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    // Reading state
    private var currentAzimuth = 0f
    /**
     * Both flags must be true before any heading is computed, so nothing moves until each sensor
     * has reported at least once; recalibration clears them to restart that wait.
     */
    private var hasGravity = false
    private var hasGeomagnetic = false

    // Target lock
    private var hasTargetLock = false
    private var lockedHeading = 0f

    // True North
    private var useTrueNorth = false
    private var deviceLocation: Location? = null
    private var declination = 0f

    // Accuracy tracker
    private var currentSensorAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    private var calibrationShown = false

    // Location permission request code
    private val LOCATION_PERMISSION_REQ_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compass)

        // Transparent status bar with light (non-dark) icons
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            var flags = window.decorView.systemUiVisibility
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.decorView.systemUiVisibility = flags
        }

        // The order matters: initSensors writes to accuracy labels when a sensor is missing, and
        // setupListeners attaches handlers to views, so both depend on initViews having bound
        // every lateinit view first.
        initViews()
        initSensors()
        setupListeners()

        // Request location permission if not already granted
        checkLocationPermission()
    }

    /**
     * Binds every lateinit view from the layout; reading any of these fields before this runs
     * throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnTarget = findViewById(R.id.btn_target)

        compassView = findViewById(R.id.compass_view)
        tvHeadingDirection = findViewById(R.id.tv_heading_direction)
        tvHeadingDegree = findViewById(R.id.tv_heading_degree)
        tvLocation = findViewById(R.id.tv_location)

        // Live stats labels
        tvStatsHeading = findViewById(R.id.tv_stats_heading)
        tvStatsHeadingLbl = findViewById(R.id.tv_stats_heading_lbl)
        tvStatsBearing = findViewById(R.id.tv_stats_bearing)
        tvStatsAccuracy = findViewById(R.id.tv_stats_accuracy)
        tvStatsMagField = findViewById(R.id.tv_stats_mag_field)
        tvAccuracyStatusBold = findViewById(R.id.tv_accuracy_status_bold)

        btnShare = findViewById(R.id.btn_bottom_share)
        btnCalibrate = findViewById(R.id.btn_bottom_calibrate)
        btnHelp = findViewById(R.id.btn_bottom_help)
        btnActionCalibrate = findViewById(R.id.btn_action_calibrate)

        btnTrueNorth = findViewById(R.id.btn_true_north)
        btnMapView = findViewById(R.id.btn_map_view)
        ivTrueNorthIcon = findViewById(R.id.iv_true_north_icon)
        tvTrueNorthLabel = findViewById(R.id.tv_true_north_label)

        tvTypeVal = findViewById(R.id.tv_type_val)
        ivTypeMagnet = findViewById(R.id.iv_type_magnet)
        tvTrueNorthStatus = findViewById(R.id.tv_true_north_status)
        vTrueNorthDot = findViewById(R.id.v_true_north_dot)
    }

    /**
     * If either sensor is absent the accuracy labels show N/A and the heading never updates,
     * because onSensorChanged needs readings from both before computing anything.
     */
    private fun initSensors() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        if (accelerometer == null || magnetometer == null) {
            Toast.makeText(this, "Compass sensors missing on this device!", Toast.LENGTH_LONG).show()
            tvStatsAccuracy.text = "N/A"
            tvAccuracyStatusBold.text = "No Sensor"
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        // Toggle target lock/alignment
        btnTarget.setOnClickListener {
            hasTargetLock = !hasTargetLock
            if (hasTargetLock) {
                lockedHeading = currentAzimuth
                compassView.setTargetAzimuth(lockedHeading)
                btnTarget.alpha = 1.0f
                Toast.makeText(this, String.format(Locale.US, "🔒 Course locked at %.0f°", lockedHeading), Toast.LENGTH_SHORT).show()
            } else {
                compassView.clearTarget()
                btnTarget.alpha = 0.7f
                Toast.makeText(this, "🔓 Course lock cleared", Toast.LENGTH_SHORT).show()
            }
            updateDirectionUI(currentAzimuth)
        }

        // A single listener instance serves both calibrate controls, so they always behave
        // identically.
        val calibrateAction = View.OnClickListener {
            showCalibrationDialog()
        }
        btnCalibrate.setOnClickListener(calibrateAction)
        btnActionCalibrate.setOnClickListener(calibrateAction)

        // Share
        btnShare.setOnClickListener { shareCompassData() }

        // Help
        btnHelp.setOnClickListener { showHelpDialog() }

        // Toggle True North on click
        btnTrueNorth.setOnClickListener {
            // A three-way gate. Without fine-location permission the click restarts the permission
            // flow. With permission but no position it tries to read one and leaves the mode
            // unchanged. Only when a position exists does it flip True North, so the mode can
            // never switch on without a declination.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission()
            } else if (deviceLocation == null) {
                getLastKnownLocation()
                Toast.makeText(this, "Acquiring location for True North declination...", Toast.LENGTH_SHORT).show()
            } else {
                useTrueNorth = !useTrueNorth
                updateTrueNorthUI()
            }
        }

        // Map View on click
        btnMapView.setOnClickListener {
            // Fixed fallback coordinates are used when no position exists. The geo URI is first
            // sent to the maps app package; if starting that throws, for example because the app
            // is not installed, the same point is opened as a web map search instead.
            val lat = deviceLocation?.latitude ?: 23.8103
            val lon = deviceLocation?.longitude ?: 90.4125
            Toast.makeText(this, String.format("Opening map at: %.4f, %.4f", lat, lon), Toast.LENGTH_SHORT).show()

            // Launch Google Maps intent
            val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(Compass+Location)")
            val mapIntent = Intent(Intent.ACTION_VIEW, uri)
            mapIntent.setPackage("com.google.android.apps.maps")
            try {
                startActivity(mapIntent)
            } catch (e: Exception) {
                // Fallback to web browser
                val webUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lon")
                val webIntent = Intent(Intent.ACTION_VIEW, webUri)
                startActivity(webIntent)
            }
        }
    }

    // --- Location and Permission Helpers ---
    private fun checkLocationPermission() {
        // Fine and coarse location are requested together when fine is not yet granted. When it is
        // already granted, control goes straight to the provider check, which is what eventually
        // reads a position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQ_CODE
            )
        } else {
            checkGpsStatusAndRequest()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults[0] answers ACCESS_FINE_LOCATION, the first entry of the requested array. An
        // empty result array falls into the denial branch.
        if (requestCode == LOCATION_PERMISSION_REQ_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkGpsStatusAndRequest()
        } else {
            Toast.makeText(this, "Location permission denied. True North will be unavailable.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkGpsStatusAndRequest() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // When neither the GPS nor the network provider is on, a dialog offers the system location
        // settings or leaves the compass in magnetic mode; with at least one provider on, the
        // cached position is read.
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        if (!isGpsEnabled && !isNetworkEnabled) {
            AlertDialog.Builder(this)
                .setTitle("Location Services Disabled")
                .setMessage("GPS location is required to display your coordinates, city name, and calculate True North declination offset. Please turn it on in settings.")
                .setPositiveButton("Settings") { _, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    Toast.makeText(this, "Operating in Magnetic North mode (offline).", Toast.LENGTH_SHORT).show()
                }
                .show()
        } else {
            getLastKnownLocation()
        }
    }

    /**
     * Reads the cached last-known position of each enabled provider and keeps the one with the
     * smallest accuracy radius; cached positions at 30 m and 12 m yield the 12 m one. It stores
     * that position, derives the declination from it and resolves a city label in the background.
     * With no cached position it falls back to the IP-based lookup. It never requests fresh
     * updates, so it only sees what is already cached.
     */
    private fun getLastKnownLocation() {
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Passing true limits the list to providers that are currently enabled.
            val providers = locationManager.getProviders(true)
            var bestLocation: Location? = null
            for (provider in providers) {
                val loc = locationManager.getLastKnownLocation(provider)
                if (loc != null) {
                    // Location.accuracy is an estimated radius in metres, so a smaller value means
                    // a tighter position.
                    if (bestLocation == null || loc.accuracy < bestLocation.accuracy) {
                        bestLocation = loc
                    }
                }
            }

            if (bestLocation != null) {
                deviceLocation = bestLocation
                val lat = bestLocation.latitude
                val lon = bestLocation.longitude

                // Calculate magnetic declination for True North calculations
                val gField = GeomagneticField(
                    lat.toFloat(),
                    lon.toFloat(),
                    bestLocation.altitude.toFloat(),
                    System.currentTimeMillis()
                )
                declination = gField.declination

                // Resolve city name using Geocoder in background
                lifecycleScope.launch(Dispatchers.IO) {
                    // Geocoder lookups block, so they run on the IO dispatcher, and the result
                    // switches back to the main dispatcher because views may only change on the UI
                    // thread. lifecycleScope cancels the job if the activity is destroyed. An
                    // empty result or any exception shows the coordinates to four decimals
                    // instead.
                    try {
                        val geocoder = Geocoder(this@CompassActivity, Locale.getDefault())
                        val addresses = geocoder.getFromLocation(lat, lon, 1)

                        withContext(Dispatchers.Main) {
                            if (!addresses.isNullOrEmpty()) {
                                val address = addresses[0]
                                // The locality is preferred, and the administrative area is used
                                // when the locality is null.
                                val city = address.locality ?: address.adminArea
                                tvLocation.text = "$city, ${address.countryName}"
                            } else {
                                tvLocation.text = String.format(Locale.US, "%.4f, %.4f", lat, lon)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            tvLocation.text = String.format(Locale.US, "%.4f, %.4f", lat, lon)
                        }
                    }
                }
            } else {
                // Location is null, try network backup API
                fetchLocationBackup()
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On the IO dispatcher, fetches a metadata response with 3-second connect and read timeouts,
     * pulls the city and country strings out of it by regex, and writes them to the location
     * label. Fixed default strings stand in for fields the response lacks. Any failure is only
     * logged, so the label keeps its previous text. This path sets no deviceLocation, so True
     * North stays unavailable after it.
     */
    private fun fetchLocationBackup() {
        // IP-based city lookup used when no last known location is available
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("https://speed.cloudflare.com/meta")
                val connection = url.openConnection()
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                val response = connection.getInputStream().bufferedReader().use { it.readText() }

                // Parse JSON response (Cloudflare meta format)
                val city = extractJsonValue(response, "city") ?: "Dhaka"
                val country = extractJsonValue(response, "country") ?: "Bangladesh"

                // A country code equal to BD is replaced by a full name; every other value is
                // shown as returned.
                val displayCountry = if (country == "BD") "Bangladesh" else country

                withContext(Dispatchers.Main) {
                    tvLocation.text = "$city, $displayCountry"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the first "key": "value" pair whose value is a non-empty string without embedded
     * quotes. For {"city":"Lyon","x":1} and the key city it returns Lyon. Numeric, boolean and
     * null values do not match and give null. The key is inserted into the pattern as is, so it
     * must not contain regex metacharacters.
     */
    private fun extractJsonValue(json: String, key: String): String? {
        val pattern = "\"$key\"\\s*:\\s*\"([^\"]+)\"".toRegex()
        return pattern.find(json)?.groupValues?.get(1)
    }

    /**
     * Only restyles the controls and shows a toast for the current useTrueNorth value. The heading
     * itself changes in onSensorChanged, which reads the same flag on the next event.
     */
    private fun updateTrueNorthUI() {
        if (useTrueNorth) {
            // Active state colors
            btnTrueNorth.setCardBackgroundColor(Color.parseColor("#EFF6FF"))
            ivTrueNorthIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))
            tvTrueNorthLabel.setTextColor(Color.parseColor("#2563EB"))
            vTrueNorthDot.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#22C55E"))
            tvTrueNorthStatus.text = "ON"
            tvTrueNorthStatus.setTextColor(Color.parseColor("#2563EB"))
            tvTrueNorthStatus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DBEAFE"))

            // Scale Animation
            btnTrueNorth.animate()
                .scaleX(1.05f).scaleY(1.05f)
                .setDuration(120)
                .withEndAction {
                    btnTrueNorth.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                }.start()

            // Update bottom info status
            tvTypeVal.text = "True North"
            ivTypeMagnet.setImageResource(R.drawable.ic_true_north)
            ivTypeMagnet.imageTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))

            // The declination is shown to one decimal, so 1.234 appears as 1.2°.
            Toast.makeText(this, "✅ True North mode ON (Declination: ${String.format(Locale.US, "%.1f°", declination)})", Toast.LENGTH_SHORT).show()
        } else {
            // Inactive state colors
            btnTrueNorth.setCardBackgroundColor(Color.WHITE)
            ivTrueNorthIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#94A3B8"))
            tvTrueNorthLabel.setTextColor(Color.parseColor("#94A3B8"))
            vTrueNorthDot.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
            tvTrueNorthStatus.text = "OFF"
            tvTrueNorthStatus.setTextColor(Color.parseColor("#94A3B8"))
            tvTrueNorthStatus.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))

            // Update bottom info status
            tvTypeVal.text = "Magnetic North"
            ivTypeMagnet.setImageResource(R.drawable.ic_magnetic_u)
            ivTypeMagnet.imageTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))

            Toast.makeText(this, "Magnetic North mode", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registers both sensors at the UI delivery rate. Each resume also re-reads the cached
     * position when a provider is on, so coming back from the location settings picks up a new
     * position and declination.
     */
    override fun onResume() {
        super.onResume()
        accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        magnetometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }

        // Re-verify location if gps status changed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isEnabled) {
                getLastKnownLocation()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops sensor callbacks while the screen is not in the foreground, so
        // views are not updated in the background.
        sensorManager?.unregisterListener(this)
    }

    /**
     * Each event first updates the stored vector for its sensor; magnetometer events also refresh
     * the field strength and the accuracy. Once both vectors exist, every event rebuilds the
     * rotation matrix and recomputes the heading, so an update from either sensor can move the
     * compass.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, event.values.size)
            hasGravity = true
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, event.values.size)
            hasGeomagnetic = true

            // Calculate Magnetic Field Strength (Magnitude) in microTesla (μT)
            val magStrength = sqrt(
                event.values[0] * event.values[0] +
                        event.values[1] * event.values[1] +
                        event.values[2] * event.values[2]
            )
            tvStatsMagField.text = String.format(Locale.US, "%.0f μT", magStrength)

            // Monitor sensor accuracy in real-time from sensor events
            if (event.accuracy != currentSensorAccuracy) {
                currentSensorAccuracy = event.accuracy
                updateAccuracyUI(currentSensorAccuracy)
            }
        }

        if (hasGravity && hasGeomagnetic) {
            // getRotationMatrix returns false when the two vectors cannot produce an orientation;
            // the event is then skipped and the previous heading stays on screen.
            val success = SensorManager.getRotationMatrix(rMatrix, null, gravity, geomagnetic)
            if (success) {
                SensorManager.getOrientation(rMatrix, orientationAngles)

                // Azimuth converted to degrees 0-360
                var azimuthDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                azimuthDegrees = (azimuthDegrees + 360) % 360

                // Apply True North declination if active
                if (useTrueNorth && deviceLocation != null) {
                    // The declination is added, then the sum is wrapped: a magnetic 2° with a
                    // declination of -5° gives (-5 + 2 + 360) % 360 = 357°.
                    azimuthDegrees = (declination + azimuthDegrees + 360) % 360
                }

                // Low-pass filter angle smoothing
                val alpha = 0.15f
                // Exponential smoothing along the shortest arc. The gap to the new reading is
                // folded into -180..180 before it is scaled, so crossing north does not swing the
                // needle the long way round. Going from 350° toward a reading of 10°, diff is -340
                // and folds to 20, so the heading moves by 0.15 × 20 = 3 to 353° and is then
                // wrapped back into range.
                var diff = azimuthDegrees - currentAzimuth
                while (diff < -180) diff += 360
                while (diff > 180) diff -= 360

                currentAzimuth += alpha * diff
                currentAzimuth = (currentAzimuth + 360) % 360

                // Update Custom CompassView
                compassView.setAzimuth(currentAzimuth)

                // Update UI text directions
                updateDirectionUI(currentAzimuth)
            }
        }
    }

    /**
     * Only magnetometer accuracy drives the labels; accuracy changes from the accelerometer are
     * ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            currentSensorAccuracy = accuracy
            updateAccuracyUI(accuracy)
        }
    }

    /**
     * Maps the four platform accuracy constants to label text and colours, and any other value
     * leaves the labels unchanged. Every state except unreliable re-arms calibrationShown, so the
     * warning toast appears once each time accuracy drops to unreliable.
     */
    private fun updateAccuracyUI(accuracy: Int) {
        when (accuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> {
                tvStatsAccuracy.text = "≤ 2°"
                tvAccuracyStatusBold.text = "High"
                tvStatsAccuracy.setTextColor(Color.parseColor("#22C55E"))
                tvAccuracyStatusBold.setTextColor(Color.parseColor("#22C55E"))
                calibrationShown = false
            }
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> {
                tvStatsAccuracy.text = "≤ 5°"
                tvAccuracyStatusBold.text = "Normal"
                tvStatsAccuracy.setTextColor(Color.parseColor("#EAB308"))
                tvAccuracyStatusBold.setTextColor(Color.parseColor("#EAB308"))
                calibrationShown = false
            }
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> {
                tvStatsAccuracy.text = "≤ 15°"
                tvAccuracyStatusBold.text = "Low"
                tvStatsAccuracy.setTextColor(Color.parseColor("#F97316"))
                tvAccuracyStatusBold.setTextColor(Color.parseColor("#F97316"))
                calibrationShown = false
            }
            SensorManager.SENSOR_STATUS_UNRELIABLE -> {
                tvStatsAccuracy.text = "≤ 5°"
                tvAccuracyStatusBold.text = "Unreliable"
                tvStatsAccuracy.setTextColor(Color.parseColor("#EF4444"))
                tvAccuracyStatusBold.setTextColor(Color.parseColor("#EF4444"))

                // Show warning toast once
                if (!calibrationShown) {
                    calibrationShown = true
                    Toast.makeText(this, "⚠️ Compass accuracy is very low. Please calibrate!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Fills every heading label from one azimuth. The cardinal sector is computed once and reused
     * for the upper-case name, the title-case name and the N/S quadrant.
     */
    private fun updateDirectionUI(azimuth: Float) {
        val direction = getCardinalDirection(azimuth)
        val fullDirection = when (direction) {
            "N" -> "NORTH"
            "NE" -> "NORTH-EAST"
            "E" -> "EAST"
            "SE" -> "SOUTH-EAST"
            "S" -> "SOUTH"
            "SW" -> "SOUTH-WEST"
            "W" -> "WEST"
            "NW" -> "NORTH-WEST"
            else -> "NORTH"
        }
        tvHeadingDirection.text = fullDirection

        // Target course display
        if (hasTargetLock) {
            // Signed deviation in -180..180, positive when the heading is clockwise of the lock. A
            // heading of 10° with a lock at 350° gives 20, shown as R 20°. A heading of 340° with
            // a lock at 10° gives 330, folded to -30 and shown as L 30°. Less than 2° either way
            // counts as aligned.
            val diff = (azimuth - lockedHeading + 360) % 360
            val deviation = if (diff > 180) diff - 360 else diff
            val turnDir = if (deviation > 0) "R" else "L"
            val absDev = abs(deviation)
            if (absDev < 2f) {
                tvHeadingDegree.text = String.format(Locale.US, "%.0f°\n(Aligned)", azimuth)
            } else {
                tvHeadingDegree.text = String.format(Locale.US, "%.0f°\n(%s %.0f°)", azimuth, turnDir, absDev)
            }
        } else {
            tvHeadingDegree.text = String.format(Locale.US, "%.0f°", azimuth)
        }

        // Stat bars
        tvStatsHeading.text = String.format(Locale.US, "%.0f°", azimuth)
        tvStatsHeadingLbl.text = when (direction) {
            "N" -> "North"
            "NE" -> "North-East"
            "E" -> "East"
            "SE" -> "South-East"
            "S" -> "South"
            "SW" -> "South-West"
            "W" -> "West"
            "NW" -> "North-West"
            else -> "North"
        }
        // Only the sectors N, NE and NW give N; every other sector gives S.
        val shortQuad = when (direction) {
            "N", "NE", "NW" -> "N"
            else -> "S"
        }
        tvStatsBearing.text = String.format(Locale.US, "%s %.0f°", shortQuad, azimuth)
    }

    /**
     * Splits the circle into eight sectors about 45° wide, each centred on its direction, after
     * truncating to whole degrees. For example, 22.9 truncates to 22 and gives N, 23 gives NE, and
     * 338 or more wraps back to N. Values below 0 or at 360 and above also fall to N.
     */
    private fun getCardinalDirection(degree: Float): String {
        val deg = degree.toInt()
        return when {
            deg >= 0 && deg < 23 -> "N"
            deg >= 23 && deg < 68 -> "NE"
            deg >= 68 && deg < 113 -> "E"
            deg >= 113 && deg < 158 -> "SE"
            deg >= 158 && deg < 203 -> "S"
            deg >= 203 && deg < 248 -> "SW"
            deg >= 248 && deg < 293 -> "W"
            deg >= 293 && deg < 338 -> "NW"
            else -> "N"
        }
    }

    /**
     * Builds a 1080×1440 PNG of the current reading with a header, a scaled snapshot of the
     * CompassView, a card with direction, heading, mode and accuracy, and a footer line with
     * location and field strength. Accuracy, field and location are read back from the labels, so
     * the image matches what the screen shows. The file is written under the cache directory and
     * shared through a FileProvider content URI.
     */
    private fun shareCompassData() {
        val degree = currentAzimuth.toInt()
        val direction = getCardinalDirection(currentAzimuth)
        val fullDirection = when (direction) {
            "N" -> "North"
            "NE" -> "North-East"
            "E" -> "East"
            "SE" -> "South-East"
            "S" -> "South"
            "SW" -> "South-West"
            "W" -> "West"
            "NW" -> "North-West"
            else -> "North"
        }
        val modeName = if (useTrueNorth) "True North" else "Magnetic North"
        val accuracyText = tvAccuracyStatusBold.text.toString()
        val magText = tvStatsMagField.text.toString()
        val locationText = tvLocation.text.toString()

        Toast.makeText(this, "Generating share image...", Toast.LENGTH_SHORT).show()

        // --- Create Bitmap Canvas ---
        val width = 1080
        val height = 1440
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F8FAFC") }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // 2. Header Background
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRect(0f, 0f, width.toFloat(), 180f, headerPaint)

        // Divider line under header
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E2E8F0"); strokeWidth = 3f }
        canvas.drawLine(0f, 180f, width.toFloat(), 180f, linePaint)

        // 3. Draw Titles
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
            textSize = 54f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText("QuaneVo Compass", 80f, 110f, titlePaint)

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 32f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        canvas.drawText("Real-time Direction Tracker", 80f, 150f, subPaint)

        // 4. Draw the actual CompassView onto the canvas
        canvas.save()
        val cvWidth = compassView.width
        val cvHeight = compassView.height
        val targetSize = 650f
        // Scales the view so that its longer side spans 650 px, then translates it so that it is
        // centred at (540, 560). A 900×900 view gives a scale of about 0.722 and an offset of
        // (215, 235). save and restore keep this transform from affecting the drawing that
        // follows.
        val scale = targetSize / max(cvWidth, cvHeight)

        // Translate to center top
        val centerX = width / 2f
        val centerY = 560f
        canvas.translate(centerX - (cvWidth * scale) / 2f, centerY - (cvHeight * scale) / 2f)
        canvas.scale(scale, scale)
        compassView.draw(canvas)
        canvas.restore()

        // 5. Draw Reading Info Card
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val cardBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E2E8F0")
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }

        val cardTop = 920f
        val cardBottom = 1320f
        val cardRect = RectF(80f, cardTop, width - 80f, cardBottom)
        val cardRadius = 24f
        // The fill is drawn first and the stroke second on the same rectangle, so the border sits
        // on top of the white card.
        canvas.drawRoundRect(cardRect, cardRadius, cardRadius, cardPaint)
        canvas.drawRoundRect(cardRect, cardRadius, cardRadius, cardBorderPaint)

        // Card Paints
        val cardTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 34f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val cardValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 38f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val blueValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#2563EB")
            textSize = 48f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }

        val col1X = 130f
        val col2X = 580f

        // Draw Detail Items
        canvas.drawText("DIRECTION", col1X, cardTop + 80f, cardTitlePaint)
        canvas.drawText("$fullDirection ($direction)", col1X, cardTop + 140f, blueValuePaint)

        canvas.drawText("HEADING", col2X, cardTop + 80f, cardTitlePaint)
        canvas.drawText("$degree°", col2X, cardTop + 140f, blueValuePaint)

        // Line Divider inside card
        canvas.drawLine(80f + 40f, cardTop + 190f, width - 80f - 40f, cardTop + 190f, linePaint)

        canvas.drawText("COMPASS MODE", col1X, cardTop + 260f, cardTitlePaint)
        canvas.drawText(modeName, col1X, cardTop + 320f, cardValuePaint)

        canvas.drawText("ACCURACY", col2X, cardTop + 260f, cardTitlePaint)
        canvas.drawText(accuracyText, col2X, cardTop + 320f, cardValuePaint)

        // 6. Footer text on screenshot
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 28f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)
            textAlign = Paint.Align.CENTER
        }
        val locPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            textSize = 30f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        canvas.drawText("📍 Location: $locationText | Magnetic Field: $magText", (width.toFloat() / 2f), cardBottom - 45f, locPaint)
        canvas.drawText("Shared via QuaneVo Compass Utility", (width.toFloat() / 2f), 1390f, footerPaint)

        // Save and Share Intent
        try {
            // Every share overwrites the same cache file, so only the latest image is kept; mkdirs
            // does nothing when the folder already exists.
            val cachePath = File(cacheDir, "shared_images")
            cachePath.mkdirs()
            val file = File(cachePath, "compass_reading.png")
            val fileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()

            // The content URI lets the receiving app read the private cache file, and
            // FLAG_GRANT_READ_URI_PERMISSION grants that access without exposing a file path.
            val contentUri = FileProvider.getUriForFile(this, "com.quanevo.fileprovider", file)
            if (contentUri != null) {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setDataAndType(contentUri, contentResolver.getType(contentUri))
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    putExtra(Intent.EXTRA_SUBJECT, "Compass Reading: ${degree}° $fullDirection")
                    putExtra(Intent.EXTRA_TEXT, "🧭 Compass Heading: ${degree}° $fullDirection\nLocation: $locationText\nShared via QuaneVo")
                }
                startActivity(Intent.createChooser(shareIntent, "Share Compass Image"))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to create share image: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the stored accuracy. On confirmation it unregisters both sensors and clears the
     * reading flags and the warning flag, then re-registers after 500 ms, so the next heading is
     * built only from fresh readings. The button colours are set after show because getButton only
     * returns the buttons once the dialog is shown.
     */
    private fun showCalibrationDialog() {
        val statusText = when (currentSensorAccuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "✅ High (Excellent)"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "🟡 Medium (Good)"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "🟠 Low (Poor)"
            else -> "🔴 Unreliable (Bad)"
        }

        val message = "Current Accuracy: $statusText\n\n" +
                "To calibrate your compass sensor:\n\n" +
                "1️⃣ Hold your phone in front of you\n\n" +
                "2️⃣ Move it in a figure-8 (∞) pattern\n" +
                "   — Slowly tilt and rotate through all axes\n\n" +
                "3️⃣ Repeat 3-4 times until accuracy improves\n\n" +
                "4️⃣ Stay away from metal objects, magnets, and electronic devices\n\n" +
                "Tap 'Recalibrate Now' to reset the sensor and start fresh."

        val dialog = AlertDialog.Builder(this)
            .setTitle("🧭 Calibrate Compass")
            .setMessage(message)
            .setPositiveButton("Recalibrate Now") { _, _ ->
                // Unregister and re-register sensors to reset
                sensorManager?.unregisterListener(this)
                hasGravity = false
                hasGeomagnetic = false
                calibrationShown = false

                // Re-register after short delay to reset sensor readings
                compassView.postDelayed({
                    accelerometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                    magnetometer?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
                    Toast.makeText(this, "✅ Sensor recalibrated! Move phone in figure-8 to improve.", Toast.LENGTH_LONG).show()
                }, 500)
            }
            .setNegativeButton("Cancel", null)
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#2563EB"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#94A3B8"))
    }

    /**
     * Builds fixed help text with buildString; the "\n" inside the divider line adds an extra
     * blank line after it. The dialog has only a positive button, which simply dismisses it.
     */
    private fun showHelpDialog() {
        val message = buildString {
            appendLine("📖 COMPASS HELP GUIDE")
            appendLine("━━━━━━━━━━━━━━━━━━━━━━\n")
            appendLine("🧭 HOW THE COMPASS WORKS")
            appendLine("Your phone uses the built-in magnetometer sensor to detect Earth's magnetic field and determine the direction you are facing.")
            appendLine()
            appendLine("🔴 MAGNETIC NORTH vs TRUE NORTH")
            appendLine("• Magnetic North: Points to Earth's magnetic pole (default)")
            appendLine("• True North: Points to geographic North Pole (requires GPS location)")
            appendLine("• Tap 'True North' button on the left to switch")
            appendLine()
            appendLine("📊 ACCURACY LEVELS")
            appendLine("• 🟢 High (≤ 2°): Excellent readings")
            appendLine("• 🟡 Medium (≤ 5°): Good for general use")
            appendLine("• 🟠 Low (≤ 15°): Needs calibration")
            appendLine("• 🔴 Unreliable: Please calibrate immediately")
            appendLine()
            appendLine("🔧 CALIBRATION TIPS")
            appendLine("• Move phone in figure-8 (∞) pattern")
            appendLine("• Rotate slowly around all 3 axes")
            appendLine("• Move away from metal objects & magnets")
            appendLine("• Remove magnetic phone cases")
            appendLine()
            appendLine("⚡ MAGNETIC FIELD (μT)")
            appendLine("• Normal range: 25-65 μT")
            appendLine("• Below 25 μT: Weak magnetic field area")
            appendLine("• Above 65 μT: Possible magnetic interference")
            appendLine()
            appendLine("📍 MAP VIEW")
            appendLine("• Tap the Map button on the right to open your location in Google Maps")
            appendLine()
            appendLine("📤 SHARE")
            appendLine("• Tap Share to send your compass reading via any messaging app")
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("ℹ️ Compass Help")
            .setMessage(message)
            .setPositiveButton("Got it!", null)
            .create()

        dialog.show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#2563EB"))
    }
}
