// Stand-in for firebase-auth (not served by any registry; sign-in services are not rebuilt).
// No SMS exists here: a code is reported as sent, and signing in with a code signs that phone
// number in for the rest of the run. An empty phone number fails, as the real service does.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseUser(val phoneNumber: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.sentCodes[credential.verificationId]
        if (phone == null || credential.smsCode.isEmpty()) {
            return Tasks.forException(FirebaseException("The verification code is invalid."))
        }
        val user = FirebaseUser(phone)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
