package com.quanevo

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth

/**
 * Signs the user in with email and password for the 2048 leaderboard. An anonymous user is linked
 * to the address, keeping its uid and scores; otherwise, or when another account has the address,
 * the email sign-in replaces the user. Returns RESULT_OK once signed in.
 */
class Auth2048Activity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSignIn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_2048)

        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        etEmail = findViewById(R.id.et_email)
        etPassword = findViewById(R.id.et_password)
        btnSignIn = findViewById(R.id.btn_sign_in)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        btnSignIn.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.length < 6) {
            Toast.makeText(this, "Enter your email and a password of at least 6 characters", Toast.LENGTH_SHORT).show()
            return
        }

        btnSignIn.isEnabled = false
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null && user.isAnonymous) {
            user.linkWithCredential(EmailAuthProvider.getCredential(email, password)).addOnCompleteListener { task ->
                if (task.isSuccessful) onSignedIn(task) else auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { onSignedIn(it) }
            }
        } else {
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { onSignedIn(it) }
        }
    }

    private fun onSignedIn(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            Toast.makeText(this, "Signed in as ${task.result.user?.email}", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        } else {
            btnSignIn.isEnabled = true
            Toast.makeText(this, "Sign-in failed: ${task.exception?.message}", Toast.LENGTH_LONG).show()
        }
    }
}
