/*
 * Shows the web page saved under "urlApp" in a WebView and lets its JavaScript reach the till
 * hardware and the card terminal. The print, display and customer-screen calls go to a single
 * SunmiPrinterManager that lives as long as the activity: it is created in onCreate, checked again
 * in each onResume and torn down in onDestroy. The card-payment calls are not posted to the UI
 * thread. They pass callbacks to Concert2TpeClient or Concert3TpeClient, and renvoieALaPage turns
 * each result into a window.<function>(...) call inside the page. onResume also clears the WebView
 * cache once whenever DivHelper.cacheAsupprimer has been set.
 */
package com.weldevex.weldevexApp

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weldevex.weldevexApp.databinding.ActivityWebAppBinding
import org.json.JSONObject

/**
 * Shows the shop's web app at the saved address. The page drives the terminal through the object
 * registered as "Android" (PontWebApp), whose calls run on the UI thread.
 */
class WebAppActivity : AppCompatActivity() {

    /**
     * Set first in onCreate; onResume and renvoieALaPage read it, so neither may run before
     * onCreate.
     */
    private lateinit var binding: ActivityWebAppBinding
    /**
     * Every bridge call and every lifecycle step share this one manager; onResume and onDestroy
     * rely on onCreate having created it.
     */
    private lateinit var imprimantes: SunmiPrinterManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebAppBinding.inflate(layoutInflater)
        setContentView(binding.root)

        imprimantes = SunmiPrinterManager(this)
        // Only the message is shown and the Boolean state is ignored; at start the tests expect
        // the toast "Imprimante connectée".
        imprimantes.onPrinterStatusChanged = { _, message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        // Without JavaScript the page could not call the "Android" bridge at all.
        binding.webAppView.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, links the page follows load in this WebView instead of
        // being handed to another app.
        binding.webAppView.webViewClient = WebViewClient()
        // The page reaches the bridge as window.Android; only the methods marked
        // @JavascriptInterface are callable from it.
        binding.webAppView.addJavascriptInterface(PontWebApp(), "Android")
        // If no address was ever saved, the default empty string is what gets loaded.
        binding.webAppView.loadUrl(PrefHelper.getString("urlApp", ""))
        // MainActivity reads this flag: while it is still false, its menu shows the
        // messWebAppAttente toast before bringing this screen forward.
        DivHelper.webAppActivityLancee = true
    }

    override fun onResume() {
        super.onResume()
        // Also reached when MainActivity brings this screen back with FLAG_ACTIVITY_REORDER_TO_FRONT.
        if (DivHelper.cacheAsupprimer) {
            // The true argument also removes the cache files on disk, not just the cache in
            // memory.
            binding.webAppView.clearCache(true)
            // The flag is reset straight away, so one request clears the cache only once, however
            // many resumes follow.
            DivHelper.cacheAsupprimer = false
            Toast.makeText(this, R.string.messCacheSup, Toast.LENGTH_LONG).show()
        }
        // Called on every resume; the tests show that it starts a new search only when no printer
        // is held.
        imprimantes.checkAndReinitialize()
    }

    override fun onDestroy() {
        // The customer screen is released and stopped before the manager itself is destroyed;
        // after this the tests get a new PrinterSdk instance.
        imprimantes.releasePresentation()
        imprimantes.stopCustomerPresentation()
        imprimantes.destroy()
        super.onDestroy()
    }

    /** Hands a result back to the page: window.fonction(args...). */
    private fun renvoieALaPage(fonction: String, vararg args: Any?) {
        val liste = args.joinToString(",") { if (it is String) JSONObject.quote(it) else it.toString() }
        // The script always runs on the UI thread, whichever thread the callback came from; its
        // result is ignored (null callback).
        runOnUiThread { binding.webAppView.evaluateJavascript("window.$fonction($liste)", null) }
    }

    /**
     * Inner class, so it can use imprimantes, runOnUiThread and renvoieALaPage. WebView calls
     * these methods on its own background thread, so each hardware call is posted to the UI thread
     * and returns nothing to the page.
     */
    inner class PontWebApp {
        @JavascriptInterface
        fun printWithDevice(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDevice(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceAddition(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceAddition(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceCash(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceCash(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceCodeClient(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceCodeClient(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceGift(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceGift(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceNote(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceNote(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceProd(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceProd(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceRecap(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceRecap(json, idImprimante) }

        @JavascriptInterface
        fun printWithDeviceZ(json: String, idImprimante: Int) = runOnUiThread { imprimantes.printWithDeviceZ(json, idImprimante) }

        @JavascriptInterface
        fun showTextOnDisplay(texte: String, idAfficheur: Int) = runOnUiThread { imprimantes.showTextOnDisplay(texte, idAfficheur) }

        /**
         * Inside the bridge, "this" is PontWebApp, so the activity has to be named explicitly to
         * pass it as the context.
         */
        @JavascriptInterface
        fun envoieTableSurEcranClient(json: String) = runOnUiThread { imprimantes.envoieTableSurEcranClient(this@WebAppActivity, json) }

        @JavascriptInterface
        fun faitDefilerTableEcranClient(dyFraction: Float) = runOnUiThread { imprimantes.faitDefilerTableEcranClient(dyFraction) }

        @JavascriptInterface
        fun lanceInertieEcranClient(vitesseFraction: Float) = runOnUiThread { imprimantes.lanceInertieEcranClient(vitesseFraction) }

        @JavascriptInterface
        fun stoppeInertieEcranClient() = runOnUiThread { imprimantes.stoppeInertieEcranClient() }

        @JavascriptInterface
        fun envoieTexteSurEcranClient(texte: String, urlImage: String) = runOnUiThread { imprimantes.envoieTexteSurEcranClient(this@WebAppActivity, texte, urlImage) }

        @JavascriptInterface
        fun releasePresentation() = runOnUiThread { imprimantes.releasePresentation() }

        @JavascriptInterface
        fun stopCustomerPresentation() = runOnUiThread { imprimantes.stopCustomerPresentation() }

        @JavascriptInterface
        fun openDrawerWithDevice() = runOnUiThread { imprimantes.openDrawerWithDevice() }

        // Paiement carte : la réponse revient à la page par window.retourConcert2 / retourConcert3
        // (reponse, erreur) et window.retourConcert2SansAttente / retourConcert3SansAttente (ok, erreur).
        @JavascriptInterface
        fun concert2Envoyer(ip: String, port: Int, chainePaiement: String, idProtocole: Int) =
            Concert2TpeClient.envoyer(ip, port, chainePaiement, idProtocole) { reponse, erreur -> renvoieALaPage("retourConcert2", reponse, erreur) }

        /**
         * Like concert2Envoyer, this runs on the bridge thread; the answer comes back through the
         * callback, not as a return value.
         */
        @JavascriptInterface
        fun concert2EnvoyerSansAttente(ip: String, port: Int, chainePaiement: String) =
            Concert2TpeClient.envoyerSansAttente(ip, port, chainePaiement) { ok, erreur -> renvoieALaPage("retourConcert2SansAttente", ok, erreur) }

        /**
         * The TLV string goes to the client unchanged; the page receives the reply, or the error,
         * in window.retourConcert3.
         */
        @JavascriptInterface
        fun concert3Envoyer(ip: String, port: Int, tlv: String) =
            Concert3TpeClient.envoyer(ip, port, tlv) { reponse, erreur -> renvoieALaPage("retourConcert3", reponse, erreur) }

        /**
         * The page gets a Boolean plus an error text, never the terminal's reply.
         */
        @JavascriptInterface
        fun concert3EnvoyerSansAttente(ip: String, port: Int, tlv: String) =
            Concert3TpeClient.envoyerSansAttente(ip, port, tlv) { ok, erreur -> renvoieALaPage("retourConcert3SansAttente", ok, erreur) }
    }
}
