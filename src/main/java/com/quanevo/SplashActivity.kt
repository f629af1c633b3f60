/*
 * Shows a splash screen that reveals its logo, glow, titles, divider and loading dots on a fixed
 * timeline, then opens MainActivity and closes itself. onCreate starts an anonymous Firebase
 * sign-in without waiting for it, inflates the layout and hides every animated view. It then
 * launches several coroutines in lifecycleScope, each waiting its own delay from the same start.
 * startBouncingDots keeps the looping dot animators in dotAnimators so that stopBouncingDots can
 * cancel them at the 5800 ms handoff.
 */
package com.quanevo

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Holds the three infinitely repeating dot animators, which never end by themselves, so
     * stopBouncingDots must cancel them; clearing the list stops a later start from cancelling old
     * entries twice.
     */
    private val dotAnimators = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Make status bar and navigation bar transparent and immersive
        makeImmersive()

        // Sign in anonymously with Firebase
        try {
            // The returned task is not observed, so the splash timeline never waits for sign-in
            // and never checks whether it succeeded; the catch only covers exceptions thrown while
            // the call itself runs.
            FirebaseAuth.getInstance().signInAnonymously()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContentView(R.layout.activity_splash)

        // These lookups must follow setContentView, because before it the window has no views to
        // find.
        val rootLayout = findViewById<View>(R.id.splash_root)
        val vLogoGlowPulse = findViewById<View>(R.id.v_logo_glow_pulse)
        val logoContainer = findViewById<View>(R.id.layout_logo_container)
        val tvTitle = findViewById<TextView>(R.id.tv_splash_title)
        val tvSubtitle = findViewById<TextView>(R.id.tv_splash_subtitle)
        val vGlowingDivider = findViewById<View>(R.id.v_glowing_divider)
        val layoutLoading = findViewById<View>(R.id.layout_loading_container)
        
        val dot1 = findViewById<View>(R.id.dot1)
        val dot2 = findViewById<View>(R.id.dot2)
        val dot3 = findViewById<View>(R.id.dot3)

        // Set initial states for staggered animations
        rootLayout.alpha = 0f
        // The logo starts at 80% size so the later scale to 1f makes it grow into place.
        logoContainer.alpha = 0f
        logoContainer.scaleX = 0.8f
        logoContainer.scaleY = 0.8f
        vLogoGlowPulse.alpha = 0f
        
        tvTitle.alpha = 0f
        // The text starts 30 px below its laid-out position; animating translationY back to 0
        // makes it slide up.
        tvTitle.translationY = 30f
        
        tvSubtitle.alpha = 0f
        tvSubtitle.translationY = 30f
        
        vGlowingDivider.alpha = 0f
        // scaleX 0 collapses the divider around its default centre pivot, so scaling back to 1
        // widens it outward from the middle.
        vGlowingDivider.scaleX = 0f
        
        layoutLoading.alpha = 0f

        // Keep the loading indicator container above the navigation bar
        val extraMargin = (48 * resources.displayMetrics.density).toInt()
        // The margin is rebuilt from scratch on each inset dispatch, so repeated dispatches do not
        // add up; for example, at density 2.75 extraMargin is 132 px, and with a 63 px navigation
        // bar bottomMargin becomes 195 px. The cast requires the parent layout to give margin
        // layout params.
        ViewCompat.setOnApplyWindowInsetsListener(layoutLoading) { view, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val lp = view.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = navInsets.bottom + extraMargin
            view.layoutParams = lp
            insets // pass current insets down
        }

        // Choreographed Staggered Animations
        lifecycleScope.launch {
            // 1. Smooth fade in of the entire view (base background fade-in)
            rootLayout.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        // Every launch starts at the same moment, so each delay is an offset from onCreate rather
        // than from the previous step; the logo runs from 300 ms to 800 ms, when the glow begins.
        lifecycleScope.launch {
            delay(300)

            // 2. Logo container fade + scale up to 1.0
            logoContainer.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        lifecycleScope.launch {
            delay(800)

            // 3. Pulsing glow behind the logo
            vLogoGlowPulse.scaleX = 0.8f
            vLogoGlowPulse.scaleY = 0.8f
            // The pulse has two phases: it grows to 1.3 at 60% alpha over 600 ms, then the end
            // action widens it to 1.5 while fading to 0 over 400 ms, so the glow is invisible
            // again by 1800 ms.
            vLogoGlowPulse.animate()
                .alpha(0.6f)
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(600)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    vLogoGlowPulse.animate()
                        .alpha(0f)
                        .scaleX(1.5f)
                        .scaleY(1.5f)
                        .setDuration(400)
                        .start()
                }
                .start()
        }

        lifecycleScope.launch {
            delay(1200)

            // 4. Text titles slide up + fade in
            tvTitle.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .start()

            // Title, subtitle and divider are started together and run in parallel.
            tvSubtitle.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator())
                .start()

            // 5. Glowing divider expands from center
            vGlowingDivider.animate()
                .alpha(1f)
                .scaleX(1f)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        lifecycleScope.launch {
            delay(1500)

            // 6. Bouncing dots container fades in
            layoutLoading.animate()
                .alpha(1f)
                .setDuration(300)
                .start()

            // Launch bouncing dots animation loop
            startBouncingDots(dot1, dot2, dot3)
        }

        lifecycleScope.launch {
            // The handoff happens at 5800 ms, whether or not sign-in has finished. The dots are
            // stopped first because their animators repeat forever.
            delay(5800)

            // 7. Stop bouncing dots and exit splash
            stopBouncingDots()

            // Proceed to main screen
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish()
            // Exit transition crossfade
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startBouncingDots(dot1: View, dot2: View, dot3: View) {
        val bounceDuration = 600L
        // translationY is in pixels, so the bounce height does not scale with screen density.
        val bounceHeight = -14f // translate upwards by 14px

        val anim1 = ObjectAnimator.ofFloat(dot1, "translationY", 0f, bounceHeight, 0f).apply {
            duration = bounceDuration
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val anim2 = ObjectAnimator.ofFloat(dot2, "translationY", 0f, bounceHeight, 0f).apply {
            duration = bounceDuration
            // startDelay only offsets the first cycle, and later repeats follow back to back, so
            // the dots stay 150 ms apart. Each dot peaks mid-cycle, so dot1 peaks at 300 ms, dot2
            // at 450 ms and dot3 at 600 ms, giving a wave.
            startDelay = 150L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        val anim3 = ObjectAnimator.ofFloat(dot3, "translationY", 0f, bounceHeight, 0f).apply {
            duration = bounceDuration
            startDelay = 300L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }

        dotAnimators.add(anim1)
        dotAnimators.add(anim2)
        dotAnimators.add(anim3)

        anim1.start()
        anim2.start()
        anim3.start()
    }

    private fun stopBouncingDots() {
        dotAnimators.forEach { it.cancel() }
        dotAnimators.clear()
    }

    private fun makeImmersive() {
        // These flags lay content out behind the status and navigation bars without hiding them;
        // together with the transparent colours, this is why the loading container needs the inset
        // listener to stay clear of the navigation bar.
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }
}
