package com.obmerix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAccount
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign in, sign up with email verification, password reset and Google, from Entry with no token. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class AuthTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val email = TestServer.newEmail()

    @Before fun toSignIn() {
        rule.connect("")
        rule.waitForText("Continue with Google")
    }

    @Test fun logInRefusesEmptyFieldsAndAWrongPasswordThenReachesHome() {
        runBlocking { Fb.signUp(email, "secret-pass", "Grace Hopper") }
        FirebaseAuth.getInstance().openVerificationLink(email)
        Fb.signOut()
        rule.tap("Log in", last = true)
        rule.waitForText("Please fill in all fields.")
        rule.type(0, email)
        rule.type(1, "wrong-pass")
        rule.tap("Log in", last = true)
        rule.waitForText("Wrong email or password.")
        rule.type(1, "secret-pass")
        rule.tap("Log in", last = true)
        rule.waitForText("Hello, Grace")
    }

    @Test fun signUpNeedsEightCharactersAndAVerifiedEmail() {
        rule.tap("Sign up")
        rule.type(0, "Alan Turing")
        rule.type(1, email)
        rule.type(2, "short")
        rule.tap("Create account")
        rule.waitForText("The password needs at least 8 characters.")
        rule.type(2, "long-enough")
        rule.tap("Create account")
        rule.waitForText("Verify your email")
        rule.tap("I have verified, continue")
        rule.waitForText("Not verified yet")
        rule.tap("Resend the email")
        rule.waitForText("Email sent again.")
        FirebaseAuth.getInstance().openVerificationLink(email)
        rule.tap("I have verified, continue")
        rule.waitForText("Hello, Alan")
    }

    @Test fun forgotPasswordAsksForTheEmailFirst() {
        rule.tap("Forgot password?")
        rule.waitForText("Type your email above first.")
        rule.type(0, email)
        rule.tap("Forgot password?")
        rule.waitForText("Check your inbox for a reset link.")
    }

    @Test fun googleNeedsAnAccountOnTheDevice() {
        rule.tap("Continue with Google")
        rule.waitForText("No Google account on this device.")
        FirebaseAuth.getInstance().googleAccount = GoogleAccount(email, "Katherine Johnson")
        rule.tap("Continue with Google")
        rule.waitForText("Hello, Katherine")
        FirebaseAuth.getInstance().googleAccount = null
    }
}
