/*
 * Shows a list of Tool values as animated cards in a RecyclerView. onCreateViewHolder inflates
 * item_tool_card, and onBindViewHolder fills it through ToolViewHolder.bind and then runs the
 * entry animation. bind reads the favorites set from SharedPreferences on every call, chooses a
 * category tint and a New/Popular badge, and routes taps to onToolClick and long presses and star
 * taps to onToolLongClick. lastPosition is shared between setAnimation and updateList, so each new
 * list animates in from the top again.
 */
package com.quanevo

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * tools is var so updateList can swap the data in place. onToolLongClick is optional, and when it
 * is absent, long presses and star taps do nothing.
 */
class ToolsAdapter(
    private var tools: List<Tool>,
    private val onToolClick: (Tool) -> Unit,
    private val onToolLongClick: ((Tool) -> Boolean)? = null
) : RecyclerView.Adapter<ToolsAdapter.ToolViewHolder>() {
    /**
     * Highest position animated so far; -1 means none, so position 0 animates first.
     */
    private var lastPosition = -1

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Only positions beyond the furthest already shown animate. For example, after binding 0
        // to 5, lastPosition is 5, so scrolling back to 3 shows no animation, while reaching 6
        // does.
        if (position > lastPosition) {
            viewToAnimate.alpha = 0f
            viewToAnimate.translationY = 100f
            viewToAnimate.scaleX = 0.92f
            viewToAnimate.scaleY = 0.92f
            viewToAnimate.animate()
                .translationY(0f)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(380)
                .setInterpolator(DecelerateInterpolator(1.8f))
                .start()
            lastPosition = position
        }
    }

    /**
     * inner so it can reach the adapter's click callbacks.
     */
    inner class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.tool_icon)
        private val name: TextView = itemView.findViewById(R.id.tool_name)
        private val desc: TextView = itemView.findViewById(R.id.tool_desc)
        private val container: View = itemView.findViewById(R.id.card_view)
        private val iconContainer: View = itemView.findViewById(R.id.icon_container)
        private val starIcon: ImageView = itemView.findViewById(R.id.iv_favorite_star)
        /**
         * Nullable so the card layout may omit these views. Every use below goes through a safe
         * call.
         */
        private val badgeNew: TextView? = itemView.findViewById(R.id.tv_badge_new)
        private val btnOpenArrow: View? = itemView.findViewById(R.id.btn_open_arrow)

        /**
         * Every branch sets each view's state explicitly because a recycled holder still shows
         * values from its previous tool.
         */
        fun bind(tool: Tool) {
            name.text = tool.name
            desc.text = tool.description
            desc.visibility = View.VISIBLE
            
            // 1. Show the original icon without tint
            icon.setImageResource(tool.iconId)
            // Clears any tint a recycled view or the layout may have applied, so the drawable
            // shows its own colours.
            icon.imageTintList = null

            // 2. Tint the icon background per category
            val bgColor = when (tool.category) {
                "Time & Date" -> Color.parseColor("#26BAE6FF") // light blue
                "Calculator" -> Color.parseColor("#2610B981") // soft green
                "Utility" -> Color.parseColor("#26F59E0B") // soft orange
                "Text & Language" -> Color.parseColor("#268B5CF6") // light purple
                "Games" -> Color.parseColor("#26EC4899") // soft pink
                "Device Info" -> Color.parseColor("#266366F1") // soft indigo
                else -> Color.parseColor("#1F94A3B8") // light gray
            }
            // Each colour has alpha 0x26 (about 15%) or 0x1F for gray, so the tint stays faint.
            // newDrawable makes a separate instance and mutate keeps the tint from spreading to
            // other views that share the same background resource.
            val background = iconContainer.background
            if (background != null) {
                val wrapped = DrawableCompat.wrap(background.constantState!!.newDrawable()).mutate()
                DrawableCompat.setTint(wrapped, bgColor)
                iconContainer.background = wrapped
            }

            // 3. Handle Star / Favorite indicator
            val prefs = itemView.context.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)
            // Read on every bind, so a star changed elsewhere shows only after this row is
            // rebound.
            val favorites = prefs.getStringSet("favorites_set", emptySet()) ?: emptySet()
            val isFav = favorites.contains(tool.id)
            
            if (isFav) {
                starIcon.setImageResource(R.drawable.ic_star_filled)
                starIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#F59E0B"))
            } else {
                starIcon.setImageResource(R.drawable.ic_star_border)
                starIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#CBD5E1"))
            }

            // A star tap goes to the same callback as a long press, and its return value is
            // ignored.
            starIcon.setOnClickListener {
                onToolLongClick?.invoke(tool)
            }

            // 4. Handle dynamic labels (New / Popular)
            if (NEW_TOOL_IDS.contains(tool.id)) {
                // "New" wins when an id is in both badge sets.
                badgeNew?.text = "New"
                badgeNew?.setBackgroundResource(R.drawable.badge_new_bg)
                badgeNew?.visibility = View.VISIBLE
            } else if (POPULAR_TOOL_IDS.contains(tool.id)) {
                badgeNew?.text = "Popular"
                badgeNew?.setBackgroundResource(R.drawable.badge_popular_bg)
                badgeNew?.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE so a recycled card without a badge takes up no space
                // for it.
                badgeNew?.visibility = View.GONE
            }
            
            // Add Physical Touch Scale Press Feedback
            container.setOnTouchListener { v, event ->
                when (event.action) {
                    // Shrinks on press over 80 ms and springs back over 120 ms on release or
                    // cancel.
                    android.view.MotionEvent.ACTION_DOWN -> {
                        v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(80).start()
                    }
                    android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()
                    }
                }
                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners below still fire.
                false
            }
            
            container.setOnClickListener { onToolClick(tool) }
            container.setOnLongClickListener {
                // Without a callback, this returns false so the long press is not consumed.
                onToolLongClick?.invoke(tool) ?: false
            }
            
            btnOpenArrow?.setOnClickListener { onToolClick(tool) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tool_card, parent, false)
        return ToolViewHolder(view)
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        holder.bind(tools[position])
        // Animation runs after binding so the card fades in already showing its content.
        setAnimation(holder.itemView, position)
    }

    override fun getItemCount() = tools.size

    fun updateList(newTools: List<Tool>) {
        tools = newTools
        // Resetting to -1 together with the full refresh makes every visible card animate in again
        // for the new list.
        lastPosition = -1
        notifyDataSetChanged()
    }
}
