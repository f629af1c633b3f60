/*
 * Fills each row of a colour-picker list with a ColorItem's name and a circle swatch in its
 * colour. The swatch is a tinted solid-circle background, except for the two near-white hex
 * values, which get an oval with a thin grey outline so they stay visible on a light row. Rows are
 * reused, so each call sets the tint and background again.
 */
package com.quanevo

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ColorAdapter(
    private val activity: QrGeneratorActivity,
    colorsList: List<ColorItem>,
    resource: Int
) : ArrayAdapter<ColorItem>(activity, resource, colorsList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.dialog_color_item, parent, false)
        val item = getItem(position)!!
        val colorPreview = view.findViewById<View>(R.id.color_preview)
        val colorName = view.findViewById<TextView>(R.id.color_name)
        colorName.text = item.name

        // Set tint color for solid circle
        colorPreview.backgroundTintList = ColorStateList.valueOf(Color.parseColor(item.hex))

        // Keep border for white and light slate colors for visibility, else solid
        if (item.hex.equals("#FFFFFF", ignoreCase = true) || item.hex.equals("#F8FAFC", ignoreCase = true)) {
            // 1dp converted to pixels and truncated: a density of 2.75 gives a 2px stroke.
            val density = activity.resources.displayMetrics.density
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.OVAL
            drawable.setColor(Color.parseColor(item.hex))
            drawable.setStroke((1 * density).toInt(), Color.parseColor("#CBD5E1"))
            // The tint set above would paint the border in the fill colour too.
            colorPreview.backgroundTintList = null
            colorPreview.background = drawable
        } else {
            // The tint set above recolours this circle, so the drawable's own colour does not
            // show.
            colorPreview.setBackgroundResource(R.drawable.bg_solid_circle_blue)
        }
        return view
    }
}
