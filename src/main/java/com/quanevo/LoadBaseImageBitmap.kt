/*
 * Delegates to the activity's scaled-down loader with a 1020 by 1020 bound.
 */
package com.quanevo

import android.net.Uri

internal suspend fun loadBaseImageBitmap(activity: PhotoWatermarkActivity, uri: Uri) = activity.loadScaledDownBitmap(uri, 1020, 1020)
