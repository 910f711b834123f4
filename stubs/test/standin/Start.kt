/*
 * The start command (README): run as a Robolectric JUnit class, it installs the stand-in browser
 * (-Dbrowser=twa, custom-tabs, view or none; twa when not given), starts the app as Android's
 * launcher does, or with the link given as -Dlink, and prints what the app opened.
 */
package standin

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val mode = System.getProperty("browser", "twa")
        if (mode != "none") {
            Browser(customTabs = mode != "view", twa = mode == "twa").install(Device.app)
        }
        shadowOf(Device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        println(Device.opened(Device.start(System.getProperty("link")).get()))
    }
}
