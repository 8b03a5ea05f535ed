/*
 * Robolectric UI tests that drive `MainActivity` against `StandInServer`. A `RuleChain` starts a
 * fresh server for one account and a mutable host list, stores its URL in `SettingsStore`, and
 * only then launches the activity. The server is shut down after each test. Helpers wait up to ten
 * seconds for text to appear and click the clickable node that carries it.
 */
package com.elbelix.android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.elbelix.android.data.*
import java.lang.reflect.Proxy
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** The app's jobs through MainActivity against the stand-in; `start` is the README's start too. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The server is handed this same list, so a host added during a test is returned on the next
     * refresh.
     */
    private val hosts = mutableListOf(
        Host("h1", "alpha", "linux", "alpha.lan", "amd64", true, "", "", null),
        Host("h2", "beta", "darwin", "beta.lan", "arm64", false, "2026-12-01T08:00:00Z", "", null),
    )
    private lateinit var server: StandInServer
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = StandInServer("ana@example.com", "secret", hosts)
            SettingsStore(ApplicationProvider.getApplicationContext()).serverUrl = server.url
        }

        override fun after() = server.close()
    }).around(compose)

    /**
     * Matching by substring lets a short name such as "alpha" find a longer line of text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitFor(text)
        // `hasClickAction` picks the button or row when the same text also appears in a label or
        // status line.
        compose.onNode(hasText(text, substring = true) and hasClickAction()).performClick()
    }

    private fun signIn(password: String = "secret") {
        // Replacing rather than typing means a second sign-in after a failed one does not append
        // to the old text.
        compose.onNodeWithText("Email").performTextReplacement("ana@example.com")
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign in")
    }

    @Test
    fun start() {
        compose.onNodeWithText(server.url).assertExists()
    }

    @Test
    fun signInShowsTheHostsOrTheError() {
        signIn(password = "wrong")
        waitFor("Invalid email or password")
        signIn()
        waitFor("alpha")
        compose.onNodeWithText("alpha.lan · linux/amd64").assertExists()
        compose.onNodeWithText("Online").assertExists()
        compose.onNodeWithText("Last seen 2026-12-01T08:00:00Z").assertExists()
    }

    @Test
    fun hostListRefreshesAndStaysAcrossAStartUntilSignOutThenAnUnreachableServerShows() {
        signIn()
        waitFor("alpha")
        hosts += Host("h3", "gamma", "linux", "gamma.lan", "arm64", true, "", "", null)
        click("Refresh")
        waitFor("gamma")
        // Recreating drops the remembered screen state, but the stored token keeps the app signed
        // in, and the host list reloads with gamma.
        compose.activityRule.scenario.recreate()
        waitFor("gamma")
        click("Sign out")
        waitFor("Sign in")
        assertNull(SecureTokenStore(ApplicationProvider.getApplicationContext()).accessToken)
        // With the server closed, the connection itself fails, and that exception's message is
        // what the sign-in screen shows.
        server.close()
        signIn()
        waitFor("Failed to connect")
    }

    @Test
    fun sessionsOfAHostOpenALiveTerminalThatResumes() {
        signIn()
        click("alpha")
        click("New session")
        waitFor("Ready")
        // `$((6*7))` is expanded by the shell, so "answer 42" shows the input really went through
        // the shell and back.
        compose.onNodeWithText("Input").performTextInput("echo answer $((6*7))")
        click("Send")
        waitFor("answer 42")
        val session = server.sessions.getValue("s1")
        // This waits for the resize sent from the measured output area to replace the initial 80
        // columns.
        compose.waitUntil(10_000) { session.cols != 80 }
        waitFor("Size ${session.cols}×${session.rows}")
        click("Back")
        click("s1 · sh")
        waitFor("Resumed")
        click("Close session")
        waitFor("Closed, exit code 143")
        click("Back")
        click("Back")
        // Two Backs go from the terminal to the sessions and then to the host list.
        waitFor("beta")
        // Sockets let go of while opening stay gone.
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GatewayEvents::class.java)) { _, _, _ -> null }
        // The proxy answers null to every `GatewayEvents` method, so this gateway runs with no UI
        // attached.
        val gateway = GatewayWebSocket(CoroutineScope(Dispatchers.IO), events as GatewayEvents)
        val options = GatewayConnectOptions(server.url, server.tokens.first(), "h1", "s1", 80, 24)
        gateway.connect(options)
        gateway.disconnect()
        Thread.sleep(1000)
        // A disconnect issued right after connect must still leave the gateway Disconnected once
        // the opening attempt has had a second to finish.
        assertEquals(GatewayStatus.Disconnected, gateway.status.value)
        gateway.connect(options)
        gateway.connect(options)
        Thread.sleep(2000)
        assertEquals(5, session.attaches)
    }
}
