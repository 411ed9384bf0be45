// Stand-in for firebase-auth (not served by any registry; sign-in services are not rebuilt).
// No SMS exists here: a code is reported as sent, and signing in with a code signs that phone
// number in for the rest of the run. An empty phone number fails, as the real service does.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthCredential(val verificationId: String, val smsCode: String)

class PhoneAuthProvider private constructor() {

    abstract class ForceResendingToken

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    fun verifyPhoneNumber(
        phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        if (phoneNumber.isBlank()) {
            callbacks.onVerificationFailed(FirebaseException("The phone number is empty."))
            return
        }
        val verificationId = "verification-" + (sentCodes.size + 1)
        sentCodes[verificationId] = phoneNumber
        callbacks.onCodeSent(verificationId, object : ForceResendingToken() {})
    }

    companion object {
        internal val sentCodes = HashMap<String, String>()
        private val instance = PhoneAuthProvider()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)
    }
}
