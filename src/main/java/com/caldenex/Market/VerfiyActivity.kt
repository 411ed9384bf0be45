/*
 * Signs the user in with a phone number and passes the signed-in number to NewDealActivity.
 * Tapping send asks PhoneAuthProvider to verify the typed number, and callbacks report the
 * outcome. onCodeSent stores the verification id and reveals the code field and the confirm
 * button. onVerificationCompleted signs in without a typed code. onVerificationFailed toasts the
 * error. Both sign-in paths end in signIn.
 */
package com.caldenex.Market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.caldenex.ButtonFont
import com.caldenex.EditFont
import com.caldenex.MyContextWrapper
import com.caldenex.R
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

/**
 * Signs the user in by phone number, then opens NewDealActivity with that number.
 */
class VerfiyActivity : AppCompatActivity() {
    /**
     * Stays empty until onCodeSent stores the id that the confirm button's credential is built
     * from.
     */
    var verificationId: String = ""

    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Firebase may verify the number without the user typing a code, and then the credential
        // is used directly.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            signIn(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            Toast.makeText(this@VerfiyActivity, e.message, Toast.LENGTH_LONG).show()
        }

        // The code field and confirm button are shown only from here on, so a code can't be typed
        // before one has been sent.
        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            this@VerfiyActivity.verificationId = verificationId
            findViewById<EditFont>(R.id.code).visibility = View.VISIBLE
            findViewById<ButtonFont>(R.id.confirm).visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verfiy)

        findViewById<ButtonFont>(R.id.send).setOnClickListener {
            // The typed number is sent as it stands, with a 60-second timeout; the activity scopes
            // the callbacks.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                findViewById<EditFont>(R.id.phone).text.toString(), 60, TimeUnit.SECONDS, this, callbacks
            )
        }
        findViewById<ButtonFont>(R.id.confirm).setOnClickListener {
            signIn(PhoneAuthProvider.getCredential(verificationId, findViewById<EditFont>(R.id.code).text.toString()))
        }
    }

    private fun signIn(credential: PhoneAuthCredential) {
        // The number passed on is the one Firebase holds for the signed-in user, not the text
        // typed.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val intent = Intent(this@VerfiyActivity, NewDealActivity::class.java)
                intent.putExtra("phone", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
                startActivity(intent)
                // Finishing removes this screen, so going back from NewDealActivity skips it.
                finish()
            } else {
                // A wrong code or failed sign-in only shows the error message, and the user can
                // try again.
                Toast.makeText(this@VerfiyActivity, task.exception?.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Same language lookup as the other screens: the "lebanon" preferences, "ar" when nothing
        // is saved.
        val language = newBase.getSharedPreferences("lebanon", Context.MODE_PRIVATE).getString("language", "ar")!!
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }
}
