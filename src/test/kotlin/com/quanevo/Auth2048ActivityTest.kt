/*
 * Tests the sign-in screen against the shared FirebaseAuth instance. signIn() builds a fresh
 * activity, types the address and password, taps sign in, and idles the main looper so the auth
 * callbacks run before the checks. The instance outlives each test, so every test signs out first.
 * The tests cover an anonymous user who is linked to an address and keeps its uid, input the
 * screen refuses, and an address that already has an account.
 */
package com.quanevo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Auth2048ActivityTest {

    private val auth = FirebaseAuth.getInstance()

    private fun signIn(email: String, password: String): Activity {
        val activity = Robolectric.buildActivity(Auth2048Activity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_email).setText(email)
        activity.findViewById<EditText>(R.id.et_password).setText(password)
        activity.findViewById<View>(R.id.btn_sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun anAnonymousUserIsLinkedToTheAddressAndKeepsItsUid() {
        auth.signOut()
        auth.signInAnonymously()
        val anonymous = auth.currentUser!!
        val activity = signIn("kim@example.com", "secret1")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Signed in as kim@example.com", ShadowToast.getTextOfLatestToast())
        assertEquals(anonymous.uid, auth.currentUser!!.uid)
        assertEquals("kim@example.com", auth.currentUser!!.email)
    }

    @Test
    fun badInputIsRefusedAndAnotherAccountsAddressSignsIntoThatAccount() {
        auth.signOut()
        // A malformed address and a five-character password both get the same toast, and the
        // screen stays open.
        for ((email, password) in listOf("not-an-email" to "secret1", "lee@example.com" to "short")) {
            val refused = signIn(email, password)
            assertEquals("Enter your email and a password of at least 6 characters", ShadowToast.getTextOfLatestToast())
            assertFalse(refused.isFinishing)
        }

        // Signs in as this address once so that an account exists for it and its uid can be
        // recorded.
        signIn("lee@example.com", "secret1")
        val lee = auth.currentUser!!.uid
        auth.signOut()
        auth.signInAnonymously()
        assertTrue(auth.currentUser!!.isAnonymous)
        // This address already belongs to another account, so the screen signs into that account
        // instead of linking it. The uid therefore switches from the anonymous user back to lee's.
        val activity = signIn("lee@example.com", "secret1")
        assertTrue(activity.isFinishing)
        assertEquals(lee, auth.currentUser!!.uid)
    }
}
