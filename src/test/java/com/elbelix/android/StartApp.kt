package com.elbelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elbelix.android.data.Host
import com.elbelix.android.data.SettingsStore
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/**
 * The start (README): the real MainActivity under Robolectric, its server the stand-in of stubs/
 * with the account and hosts given here; the screen is left in target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer("demo@example.com", "demo", mutableListOf(
            Host("h1", "build-box", "linux", "build.lan", "amd64", true, "2026-12-18T00:00:00Z", "2026-01-01T00:00:00Z", null),
        ))
        SettingsStore(ApplicationProvider.getApplicationContext()).serverUrl = server.url
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        server.close()
    }
}
