package com.weldevex.weldevexApp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sunmi.printerx.PrinterSdk
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

const val URL_VALIDE = "https://appdemo.example"

/**
 * Moves the main looper's clock on by ms and runs whatever falls due. With 0 it runs only what is
 * already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The web screen started on a saved address, as MainActivity opens it, and the page's bridge. */
fun demarreWebApp(): Pair<ActivityController<WebAppActivity>, WebAppActivity.PontWebApp> {
    // Saved before the activity is built, because onCreate reads the address only once.
    PrefHelper.saveString("urlApp", URL_VALIDE)
    val ecran = Robolectric.buildActivity(WebAppActivity::class.java).setup()
    idle()
    val vue = ecran.get().findViewById<android.webkit.WebView>(R.id.webAppView)
    // The same object the page reaches as "Android", so tests call exactly what the page calls.
    return ecran to shadowOf(vue).getJavascriptInterface("Android") as WebAppActivity.PontWebApp
}

/** What the printer stand-in has put out (and the display and drawer), line by line. */
fun papier(): List<String> = ShadowLog.getLogsForTag(PrinterSdk.TAG).map { it.msg }

/** The view and all the views below it. */
fun vues(vue: View): List<View> =
    listOf(vue) + if (vue is ViewGroup) (0 until vue.childCount).flatMap { vues(vue.getChildAt(it)) } else emptyList()

fun textes(vue: View): List<String> = vues(vue).filterIsInstance<TextView>().map { it.text.toString() }
