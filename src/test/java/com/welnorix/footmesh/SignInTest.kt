package com.welnorix.footmesh

import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.welnorix.footmesh.core.Account
import com.welnorix.footmesh.core.AuthError
import com.welnorix.footmesh.core.I18n
import com.welnorix.footmesh.core.Net
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 13: the sign-in screen's jobs (e-mail code, password, register, reset) and Account's rules. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init { StandIn.up() }

    /**
     * The nanoTime suffix gives each test its own address, so the last code logged for that
     * address comes from this test and not from an earlier one.
     */
    private val unique = "fan${System.nanoTime()}@example.com"

    /**
     * Every driver a test opens is added here, so close() shuts it even when the test fails
     * partway through.
     */
    private val drivers = mutableListOf<AppDriver>()

    @After
    fun close() = drivers.forEach { it.close() }

    /** Signed out, from Me's "Sign in / Register" row. */
    private fun signIn(): AppDriver {
        // Signing out first makes Me show the "Sign in / Register" row even when an earlier test
        // left a session behind.
        runBlocking { Account.logout() }
        return AppDriver().also { drivers += it }.waitFor("Harbor City").click("Me", exact = true)
            .waitFor("Sign in / Register").click("Sign in / Register").waitFor("Sign in to FootMesh")
    }

    /**
     * Waits first for the code's log line and then for the countdown label, so the code it returns
     * is the one just sent and the screen has taken the send.
     */
    private fun AppDriver.sendCode(email: String, scene: String): String {
        type("E-mail", email).click("Send code")
        waitUntil("a code sent to $email") { StandIn.code(email, scene) != null }
        // The button counts down from 60 s before it sends again.
        waitUntil("the countdown") { texts().any { it.matches(Regex("\\d+ s")) } }
        // The wait above ends only once code() returns non-null for this e-mail and scene.
        return StandIn.code(email, scene)!!
    }

    @Test
    fun signsInWithAnEmailCode() {
        val app = signIn()
        // The e-mail and the scene together pick the log line, and a plain sign-in code is logged
        // under the LOGIN scene.
        val code = app.sendCode(unique, "LOGIN")
        app.type("Code", code).click("Sign in", exact = true).waitFor("Signed in · $unique")
    }

    @Test
    fun signsInWithAPasswordAndTheSessionSurvivesARestart() {
        val app = signIn().click("Password", exact = true)
        app.type("E-mail", "demo@example.com").type("Password", "footmesh-demo")
            .click("Sign in", exact = true).waitFor("Demo Reader").waitFor("Signed in · demo@example.com")
        // Removing the closed driver from drivers keeps close() in @After from closing it a second
        // time.
        app.close()
        drivers -= app
        // A new process: the session is read back from storage and checked with the service.
        AppDriver.newProcess()
        (app.app as FootMeshApp).onCreate()
        // Counts the /api/v1/app/me GETs before the restart; the new driver waits until the count
        // grows, which shows the restored session was checked with the service and not only read
        // from storage.
        val checks = StandIn.served("/api/v1/app/me")
        val again = AppDriver().also { drivers += it }.waitUntil("the session checked") { StandIn.served("/api/v1/app/me") > checks }
        again.click("Me", exact = true).waitFor("Signed in · demo@example.com")
    }

    @Test
    fun registersWithACodeAndAPassword() {
        val app = signIn().click("Password", exact = true).click("Register", exact = true).waitFor("Create a FootMesh account")
        // Register sends its code under the PASSWORD_REGISTER scene, so the lookup has to use that
        // scene and not LOGIN.
        val code = app.sendCode(unique, "PASSWORD_REGISTER")
        app.type("Code", code).type("New password", "register-pass-1")
            .click("Register and sign in").waitFor("Signed in · $unique")
    }

    @Test
    fun resetsThePasswordThenSignsIn() {
        val app = signIn().click("Password", exact = true).click("Reset password", exact = true)
        // This account's display name, Code Only, appears only once the reset has signed it in.
        val code = app.sendCode("nopass@example.com", "PASSWORD_RESET")
        app.type("Code", code).type("New password", "reset-pass-1")
            .click("Reset and sign in").waitFor("Code Only").waitFor("Signed in · nopass@example.com")
    }

    @Test
    fun eachHarmlessMistakeShowsItsMessage() {
        val app = signIn()
        // An address with a trailing dot is rejected on the screen, and no code is sent for it.
        app.type("E-mail", "fan@example.com.").click("Send code").waitFor("Enter a valid e-mail address.")
        val code = app.sendCode(unique, "LOGIN")
        // Picks a code that always differs from the real one: 111111 unless the real code is
        // 111111, in which case 222222.
        app.type("Code", if (code == "111111") "222222" else "111111").click("Sign in", exact = true)
            .waitFor("The code is wrong or has expired.")
        app.click("Password", exact = true).type("E-mail", "demo@example.com").type("Password", "not-the-password")
            .click("Sign in", exact = true).waitFor("Wrong e-mail or password.")
        // The password stays "not-the-password", so only the address changes, and an unknown
        // address gets a different message from a wrong password.
        app.type("E-mail", "nobody-$unique").click("Sign in", exact = true).waitFor("No account with this e-mail.")
        // A new password under 8 characters can't be sent.
        app.click("Register", exact = true).type("Code", "123456").type("New password", "seven77")
        // "seven77" has 7 characters, so the button stays disabled; "eight888" has 8 and enables
        // it.
        assertFalse(app.enabled("Register and sign in"))
        app.type("New password", "eight888")
        assertTrue(app.enabled("Register and sign in"))
        // None of the mistakes above signed anyone in.
        assertFalse(Account.signedIn)
    }

    // ---------------------------------------------------------------------------------- Account's rules

    private var reply = 200 to "{}"

    /** Puts a service on the stand-in's port that answers every call with [reply]; stop it, then StandIn.up(). */
    private fun fakeService(): HttpsServer {
        StandIn.down()
        val pw = "changeit".toCharArray()
        // The HTTPS server presents the key pair loaded from stubs/localhost.p12.
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", StandIn.port), 8).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { x ->
                x.requestBody.readBytes()
                val b = reply.second.toByteArray()
                // The length is the byte count of the encoded body, not its character count.
                x.sendResponseHeaders(reply.first, b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
    }

    private fun session(token: String?) {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously before Account.init reads the value, and putString with
        // null removes the key, so session(null) leaves no stored token.
        app.getSharedPreferences("footmesh-auth-fallback", Context.MODE_PRIVATE).edit().putString("access-token", token).commit()
        Account.init(app)
    }

    /**
     * Fails the test unless the block throws an AuthError, and returns that error's code.
     */
    private fun fails(block: suspend () -> Unit): String =
        assertThrows(AuthError::class.java) { runBlocking { block() } }.code

    @Test
    fun callEnvelopeErrorsAcceptRestoreAndMessages(): Unit = runBlocking {
        val wrong = mapOf("email" to "demo@example.com", "password" to "not-it")
        val login = "native-auth/ANDROID/email/password/login"
        assertEquals("FOOTMESHAI_NATIVE_AUTH_V1", Account.call("native-auth/ANDROID/readiness", "GET")["schemaVersion"].str)
        // The service's errorCode, except that a 401 on a call with a token is always UNAUTHORIZED.
        assertEquals(listOf("APP_EMAIL_PASSWORD_INVALID", "UNAUTHORIZED"),
            listOf(null, "a-token").map { t -> fails { Account.call(login, "POST", wrong, t) } })
        // restore() drops a session that the service refuses.
        session("not-a-session")
        Account.restore()
        assertNull(Account.token)

        val fake = fakeService()
        try {
            // Success needs a 2xx status and code 0; without an errorCode the status names the failure.
            reply = 200 to """{"code": "0", "data": {"a": 1}}"""
            assertEquals(1, Account.call(login, "POST", wrong)["a"].int)
            // Each reply is paired with its expected code: errorCode X with a non-zero code gives
            // X, a 502 that is not JSON gives HTTP_502, and a 401 with no errorCode gives
            // UNAUTHORIZED.
            for ((r, code) in listOf((200 to """{"code": 7, "errorCode": "X"}""") to "X", (502 to "bad gateway") to "HTTP_502",
                (401 to "{}") to "UNAUTHORIZED")) {
                reply = r
                assertEquals(code, fails { Account.call(login, "POST", wrong) })
            }
            // accept() takes only a non-empty Bearer token of an ACTIVE profile.
            fun auth(type: String, token: String, status: String) =
                200 to """{"code": 0, "data": {"tokenType": "$type", "accessToken": "$token", "profile": {"status": "$status", "email": "a@b.co"}}}"""
            // Each reply breaks one rule: a Basic token, a DISABLED profile, or an empty token.
            for (r in listOf(auth("Basic", "tk", "ACTIVE"), auth("Bearer", "tk", "DISABLED"), auth("Bearer", "", "ACTIVE"))) {
                reply = r
                assertEquals("APP_AUTH_UNAVAILABLE", fails { Account.loginWithPassword("a@b.co", "pass-1234") })
                assertNull(Account.token)
            }
            reply = auth("Bearer", "tk", "ACTIVE")
            Account.loginWithPassword("a@b.co", "pass-1234")
            // Net.token is set as well, so later network calls carry the new token.
            assertEquals(listOf("tk", "a@b.co", "tk"), listOf(Account.token, Account.email, Net.token))
            // A reset that the service doesn't confirm signs nobody in.
            reply = 200 to """{"code": 0, "data": {"passwordReset": false}}"""
            assertEquals("APP_AUTH_UNAVAILABLE", fails { Account.resetPassword("a@b.co", "pass-1234", "123456") })
            // restore() keeps the session on any other failure, and drops a profile that isn't ACTIVE.
            reply = 500 to "{}"
            // With a 500, restore() cannot tell whether the session is valid, so it keeps "kept".
            session("kept")
            Account.restore()
            assertEquals("kept", Account.token)
            reply = 200 to """{"code": 0, "data": {"status": "DISABLED"}}"""
            Account.restore()
            assertNull(Account.token)
            // With the fake server stopped, nothing answers on the port, so the call fails with
            // NETWORK, and restore() still keeps the token.
            fake.stop(0)
            session("kept")
            assertEquals("NETWORK", fails { Account.call("me", "GET", bearer = "kept") })
            Account.restore()
            assertEquals("kept", Account.token)
        } finally {
            fake.stop(0)
            StandIn.up()
            session(null)
        }
        I18n.refresh()
        // HTTP_500 and a non-AuthError both map to the generic message, while HTTP_429 and
        // APP_USER_NOT_FOUND get their own.
        assertEquals(
            listOf("No account with this e-mail.", "Too many attempts; try again later.", "Sign-in didn't complete; try again later.",
                "Sign-in didn't complete; try again later."),
            listOf(AuthError("APP_USER_NOT_FOUND"), AuthError("HTTP_429"), AuthError("HTTP_500"), IllegalStateException("x")).map(Account::message),
        )
    }
}
