// Stand-in for the phone that runs the app (Robolectric is the app's host here): it starts the
// backend stand-in on a free loopback port and points Lc.url at it, creates FirebaseInitProvider
// as a phone does at app start, launches the manifest's launcher activity, and lets the app run
// on (main looper, timers, network replies), opening each activity the app starts. Its one test,
// run by the README's start command, then prints the texts on the screen the app has reached and
// saves a picture of it. The app's tests use the same helpers.
package device

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    @Test
    fun start() {
        boot()
        val app = RuntimeEnvironment.getApplication()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        run(8000)
        val screen = screen!!
        println("Screen: " + screen.javaClass.name)
        for (text in texts(screen.window.decorView)) println("  " + text)
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $file")
        backend.stop()
    }

    companion object {
        lateinit var backend: Backend
        var screen: Activity? = null
        val started = ArrayList<Intent>()

        /** Starts the backend stand-in and Firebase, as the phone has them when the app starts. */
        fun boot(): Backend {
            backend = Backend().start()
            started.clear()
            System.setProperty("caldenex.url", backend.url)
            FirebaseApp.clearInstancesForTest()
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.caldenex.firebaseinitprovider")
            return backend
        }

        fun launch(intent: Intent): Activity {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            screen = activity
            return activity
        }

        /** Lets the app run for the given time, opening each activity it starts. */
        fun run(millis: Long) = runUntil(millis) { false }

        /** Lets the app run until the condition holds or the time is up; tells which. */
        fun runUntil(millis: Long, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + millis
            val app = shadowOf(RuntimeEnvironment.getApplication())
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                // The newest comes first; they are opened in the order the app started them.
                for (intent in generateSequence { app.nextStartedActivity }.toList().asReversed()) {
                    started.add(intent)
                    if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) launch(intent)
                }
                if (condition()) return true
                Thread.sleep(20)
            }
            return condition()
        }

        /** The texts of the shown views, in layout order. */
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
