package com.callebex.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.callebex.stubs.StubAndroidKeyStore
import com.callebex.stubs.StubApiServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the host would: the stub API server on a loopback port, the software key
 * store standing in for the phone's, Store.baseUrl
 * pointed at it, MainActivity launched under Robolectric; writes target/screenshots/start.png.
 * The stub DNS filter resolver runs beside it (startFilter), with DohClient pointed at it.
 * Run with `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        StubApiServer().start().use { server ->
            StubAndroidKeyStore.install()
            Store(ApplicationProvider.getApplicationContext()).baseUrl = server.baseUrl
            val filter = startFilter(server)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MainActivity started against ${server.baseUrl}; screenshot in ${out.absolutePath}")
            filter.close()
        }
    }
}
