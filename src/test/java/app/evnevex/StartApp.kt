package app.evnevex

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here: BatonApp, then MainActivity, and prints what the
 * main screen shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = startMain()
        val url = shadowOf(main.web).lastLoadedUrl
        println("loaded: $url")
        println("state: ${main.bridge.state()}")
        println("page: ${main.served(url)?.take(200)}")
    }
}
