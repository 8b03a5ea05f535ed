package com.elbelix.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elbelix.android.data.Host
import com.elbelix.android.data.SecureTokenStore
import com.elbelix.android.data.SettingsStore
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val hosts = mutableListOf(
        Host("h1", "alpha", "linux", "alpha.lan", "amd64", true, "2026-12-18T00:00:00Z", "2026-01-01T00:00:00Z", null),
        Host("h2", "beta", "darwin", "beta.lan", "arm64", false, "2026-12-01T08:00:00Z", "2026-01-01T00:00:00Z", null),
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

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun signIn(password: String = "secret") {
        compose.onNodeWithText("Email").performTextClearance()
        compose.onNodeWithText("Email").performTextInput("ana@example.com")
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
    }

    @Test
    fun startsOnSignInThenOnHostsOnceATokenIsStored() {
        compose.onNodeWithText(server.url).assertExists()
        signIn()
        waitFor("alpha")
        compose.activityRule.scenario.recreate()
        waitFor("beta")
        compose.onNodeWithText("Sign in").assertDoesNotExist()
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
    fun signInShowsAnUnreachableServer() {
        server.close()
        signIn()
        waitFor("Failed to connect")
        compose.onNode(hasText("Sign in") and hasClickAction()).assertExists()
    }

    @Test
    fun refreshReloadsTheHostsAndSignOutReturnsToSignIn() {
        signIn()
        waitFor("alpha")
        hosts += Host("h3", "gamma", "linux", "gamma.lan", "arm64", true, "", "", null)
        click("Refresh")
        waitFor("gamma")
        click("Sign out")
        waitFor("Sign in")
        assertNull(SecureTokenStore(ApplicationProvider.getApplicationContext()).accessToken)
    }
}
