package com.weldevex.weldevexApp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app under Robolectric, its host here, as Android does: App, then the activity that
 * the manifest names as launcher. Prints the screen's texts and messages and saves the screen as
 * target/ecran.png. Not part of the test run: mvn -q test -Dtest=Demarrage
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {

    @Test
    fun demarre() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher is resolved from the manifest rather than named, so a change there is
        // followed.
        val lanceur = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val classe = app.packageManager.resolveActivity(lanceur, 0)!!.activityInfo.name
        // The launcher intent is passed in so the activity sees the intent of a real start.
        val activite = Robolectric.buildActivity(Class.forName(classe).asSubclass(android.app.Activity::class.java), lanceur).setup().get()
        // Runs queued work, such as toasts and permission requests, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val ecran = activite.window.decorView
        println("Écran : $classe (application ${app.javaClass.simpleName})")
        vues(ecran).filterIsInstance<TextView>().filter { it.isShown }
            .forEach { println("  ${it.javaClass.simpleName} : " + it.text.ifEmpty { "(${it.hint})" }) }
        println("Dernier message : " + ShadowToast.getTextOfLatestToast())

        // Only NATIVE graphics mode draws real pixels here. The view must already be laid out,
        // since createBitmap throws on a width or height of 0.
        val image = Bitmap.createBitmap(ecran.width, ecran.height, Bitmap.Config.ARGB_8888)
        ecran.draw(Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Image de l'écran : target/ecran.png")
    }
}
