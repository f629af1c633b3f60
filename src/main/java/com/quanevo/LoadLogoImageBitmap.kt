/*
 * Delegates to the activity's scaled-down loader with a 300 by 300 bound.
 */
package com.quanevo

import android.net.Uri

internal suspend fun loadLogoImageBitmap(activity: PhotoWatermarkActivity, uri: Uri) = activity.loadScaledDownBitmap(uri, 300, 300)
