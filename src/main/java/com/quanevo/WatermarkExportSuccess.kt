/*
 * Stamps a text or logo watermark onto the full-resolution base image, writes it as a JPEG to
 * saveUri and returns whether that worked. rx and ry place the mark as fractions of the image
 * width and height. Its size is a preset fraction of the width, chosen by sizeIndex and multiplied
 * by fingerScale. A missing stream, a failed decode or a thrown exception yields false, and the
 * finally block closes whichever streams were opened.
 */
package com.quanevo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import java.io.InputStream
import java.io.OutputStream

internal suspend fun watermarkExportSuccess(activity: PhotoWatermarkActivity, baseUri: Uri, isText: Boolean, textStr: String, rx: Float, ry: Float, logoUri: Uri?, sizeIndex: Int, fingerScale: Float, saveUri: Uri, textColorVal: Int, opacity: Float): Boolean {
    var baseStream: InputStream? = null
    var logoStream: InputStream? = null
    var outStream: OutputStream? = null
    
    try {
        baseStream = activity.contentResolver.openInputStream(baseUri) ?: return false
        
        val options = BitmapFactory.Options().apply {
            inMutable = true
        }
        // inMutable lets the Canvas below draw straight into the decoded bitmap.
        val fullBitmap = BitmapFactory.decodeStream(baseStream, null, options) ?: return false
        baseStream.close()
        
        val canvas = Canvas(fullBitmap)
        val w = fullBitmap.width
        val h = fullBitmap.height
        
        if (isText) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = textColorVal
                // opacity is taken as 0 to 1, so a value of 0.5 gives alpha 127.
                alpha = (opacity * 255).toInt()
                style = Paint.Style.FILL
                
                // On a 2000-pixel-wide image, index 2 gives a text size of about 133 px before
                // fingerScale is applied.
                val baseSize = when(sizeIndex) {
                    1 -> w / 50f 
                    2 -> w / 15f 
                    3 -> w / 10f 
                    else -> w / 25f 
                }
                textSize = baseSize * fingerScale
                textAlign = Paint.Align.LEFT
            }
            
            val bounds = Rect()
            paint.getTextBounds(textStr, 0, textStr.length, bounds)
            val txtH = bounds.height()
            
            val finalX = rx * w
            // Adding the text bounds height moves the baseline down, so ry marks roughly the top
            // of the text rather than its baseline.
            val finalY = ry * h + txtH
            
            canvas.drawText(textStr, finalX, finalY, paint)
            
        } else if (logoUri != null) {
            logoStream = activity.contentResolver.openInputStream(logoUri) ?: return false
            val fullLogo = BitmapFactory.decodeStream(logoStream)
            logoStream.close()
            
            // A logo that fails to decode makes the whole export return false.
            if (fullLogo != null) {
                val logoTargetW = when(sizeIndex) {
                    1 -> w / 12 
                    2 -> w / 4  
                    3 -> w / 3  
                    else -> w / 7 
                }
                val finalLogoW = (logoTargetW * fingerScale).toInt()
                // The height keeps the logo's aspect ratio, so a 400x200 logo scaled to a width of
                // 300 becomes 150 tall.
                val finalLogoH = (finalLogoW * (fullLogo.height.toFloat() / fullLogo.width)).toInt()
                
                val scaledLogo = Bitmap.createScaledBitmap(fullLogo, finalLogoW, finalLogoH, true)
                fullLogo.recycle()
                
                val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
                    alpha = (opacity * 255).toInt()
                }
                
                val finalX = rx * w
                val finalY = ry * h
                
                // The bitmap is placed by its top-left corner, so no baseline adjustment is needed
                // here.
                canvas.drawBitmap(scaledLogo, finalX, finalY, paint)
                scaledLogo.recycle()
            } else {
                return false
            }
        }
        
        // This is also reached when isText is false and logoUri is null, and then the image is
        // written with no watermark.
        outStream = activity.contentResolver.openOutputStream(saveUri) ?: return false
        
        // The compress result is returned after the bitmap is recycled.
        val success = fullBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream)
        fullBitmap.recycle()
        return success
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    } finally {
        try { outStream?.close() } catch(e:Exception){}
        try { baseStream?.close() } catch(e:Exception){}
        try { logoStream?.close() } catch(e:Exception){}
    }
}
