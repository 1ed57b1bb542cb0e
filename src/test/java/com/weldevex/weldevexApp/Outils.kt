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

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The web screen started on a saved address, as MainActivity opens it, and the page's bridge. */
fun demarreWebApp(): Pair<ActivityController<WebAppActivity>, WebAppActivity.PontWebApp> {
    PrefHelper.saveString("urlApp", URL_VALIDE)
    val ecran = Robolectric.buildActivity(WebAppActivity::class.java).setup()
    idle()
    val vue = ecran.get().findViewById<android.webkit.WebView>(R.id.webAppView)
    return ecran to shadowOf(vue).getJavascriptInterface("Android") as WebAppActivity.PontWebApp
}

/** What the printer stand-in has put out (and the display and drawer), line by line. */
fun papier(): List<String> = ShadowLog.getLogsForTag(PrinterSdk.TAG).map { it.msg }

fun textes(vue: View): List<String> =
    if (vue is ViewGroup) (0 until vue.childCount).flatMap { textes(vue.getChildAt(it)) }
    else listOfNotNull((vue as? TextView)?.text?.toString())
