package com.quanevo

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {

    @Test
    fun aFavoriteOpensItsToolAndALongPressRemovesIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE).edit()
            .putStringSet("favorites_set", setOf("compass")).commit()
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val card = activity.findViewById<RecyclerView>(R.id.favorites_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        card.performClick()
        assertEquals(CompassActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        card.performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_state).visibility)
    }
}
