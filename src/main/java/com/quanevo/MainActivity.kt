package com.quanevo

class MainActivity : DashboardActivity() {

    /**
     * Animation settings for one bubble view; amplitude is in dp, not pixels.
     */
    private data class BubbleConfig(val viewId: Int, val duration: Long, val amplitudeDp: Float, val delay: Long)

}
