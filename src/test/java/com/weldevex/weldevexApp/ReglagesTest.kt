/*
 * Covers the settings screen (MainActivity), how it hands over to WebAppActivity, cache clearing,
 * and DatabaseHelper's table. The DivHelper flags are global and outlive an activity, so
 * remiseAZero sets them back to false before each test. demarreReglages starts the screen and
 * empties the queue of activities it has started, so nextStartedActivity shows only what the
 * test's own clicks started. Alerts are read through ShadowAlertDialog and messages through
 * ShadowToast.
 */
package com.weldevex.weldevexApp

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReglagesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun remiseAZero() {
        DivHelper.cacheAsupprimer = false
        DivHelper.webAppActivityLancee = false
    }

    // Les demandes de permissions du démarrage sont des activités lancées : elles sont écartées.
    private fun demarreReglages() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        idle()
        // Empties the queue: each call pops one started activity until none remain.
        while (shadowOf(it).nextStartedActivity != null) continue
    }

    /**
     * Throws if no alert dialog has been shown yet.
     */
    private fun alerte() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun ecranDeReglagesAfficheLAdresseEtVerrouille() {
        PrefHelper.saveString("urlApp", URL_VALIDE)
        val ecran = demarreReglages()

        assertEquals(URL_VALIDE, ecran.findViewById<EditText>(R.id.url_app).text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ecran.requestedOrientation)
        // Keep-screen-on must be set among the window flags.
        assertTrue(ecran.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val demande = shadowOf(ecran).lastRequestedPermission
        // Asks only for fine location, with request code 1, which the result below reuses.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), demande.requestedPermissions.toList())
        assertEquals(1, demande.requestCode)

        // Un refus de la localisation est signalé sans arrêter l'application
        ecran.onRequestPermissionsResult(1, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A refusal gives this toast and the screen stays open.
        assertEquals("Location services are required in order to connect to a reader.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletteEnPaysage() {
        // With a smallest width of 600dp, the screen asks for landscape instead of portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, demarreReglages().requestedOrientation)
    }

    @Test
    fun adresseRefuseeSansEtreEnregistree() {
        val ecran = demarreReglages()
        ecran.findViewById<EditText>(R.id.url_app).setText("http://appdemo.example")
        ecran.findViewById<Button>(R.id.url_app_valid).performClick()

        // An http address is rejected with an alert; nothing is saved and no screen is opened.
        assertEquals("L'URL n'est pas valide, elle doit commencer par https://app", alerte())
        assertEquals("", PrefHelper.getString("urlApp", ""))
        assertNull(shadowOf(ecran).nextStartedActivity)
    }

    @Test
    fun adresseValideeEnregistreeEtOuvreLApplication() {
        val ecran = demarreReglages()
        // The surrounding spaces are trimmed before the address is saved.
        ecran.findViewById<EditText>(R.id.url_app).setText("  $URL_VALIDE ")
        ecran.findViewById<Button>(R.id.url_app_valid).performClick()

        assertEquals(URL_VALIDE, PrefHelper.getString("urlApp", ""))
        assertEquals(WebAppActivity::class.java.name, shadowOf(ecran).nextStartedActivity.component!!.className)
        // A freshly started settings screen shows the saved address.
        assertEquals(URL_VALIDE, demarreReglages().findViewById<EditText>(R.id.url_app).text.toString())
    }

    @Test
    fun menuGeneralOuvreLApplicationAvecAttenteAuPremierLancement() {
        PrefHelper.saveString("urlApp", URL_VALIDE)
        val ecran = demarreReglages()
        val bouton = ecran.findViewById<Button>(R.id.menuGeneral)

        bouton.performClick()
        val intent = shadowOf(ecran).nextStartedActivity
        assertEquals(WebAppActivity::class.java.name, intent.component!!.className)
        // Reorder-to-front brings back the existing web screen instead of stacking a new one.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // The first time, while webAppActivityLancee is still false, the waiting toast is shown.
        assertEquals(app.getString(R.string.messWebAppAttente), ShadowToast.getTextOfLatestToast())

        DivHelper.webAppActivityLancee = true
        ShadowToast.reset()
        bouton.performClick()
        assertTrue(shadowOf(ecran).nextStartedActivity != null)
        // Once the flag is true, the screen opens again with no toast.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun menusRefusesSansAdresseValide() {
        val ecran = demarreReglages()
        // Both menus give the same alert and open nothing while no address is saved.
        for (bouton in listOf(R.id.menuGeneral, R.id.menuCache)) {
            ecran.findViewById<Button>(bouton).performClick()
            assertTrue(alerte().startsWith("L'adresse de votre compte doit être correctement remplie"))
            assertNull(shadowOf(ecran).nextStartedActivity)
        }
        // A refused cache menu must not leave a clear request waiting.
        assertFalse(DivHelper.cacheAsupprimer)
    }

    @Test
    fun viderLeCacheRameneLEcranWebQuiLeVide() {
        val (web, _) = demarreWebApp()
        val vue = web.get().findViewById<WebView>(R.id.webAppView)
        assertFalse(shadowOf(vue).wasClearCacheCalled())

        val reglages = demarreReglages()
        reglages.findViewById<Button>(R.id.menuCache).performClick()
        val intent = shadowOf(reglages).nextStartedActivity
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // The menu only sets the flag; the clearing itself happens in the web screen's onResume.
        assertTrue(DivHelper.cacheAsupprimer)

        // Pause then resume runs onResume, which clears the cache, resets the flag and shows
        // messCacheSup.
        web.pause().resume()
        assertTrue(shadowOf(vue).wasClearCacheCalled())
        assertFalse(DivHelper.cacheAsupprimer)
        assertEquals(app.getString(R.string.messCacheSup), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ecranWebChargeLAdresseEtExposeLePont() {
        val (web, pont) = demarreWebApp()
        val vue = web.get().findViewById<WebView>(R.id.webAppView)

        assertEquals(URL_VALIDE, shadowOf(vue).lastLoadedUrl)
        assertTrue(vue.settings.javaScriptEnabled)
        assertTrue(DivHelper.webAppActivityLancee)
        assertTrue(pont is WebAppActivity.PontWebApp)
    }

    @Test
    fun baseDeReglagesCreeePuisMiseANiveau() {
        val aide = DatabaseHelper(app)
        val base = aide.writableDatabase
        base.execSQL("INSERT INTO dbReglages (appURL) VALUES (?)", arrayOf(URL_VALIDE))
        // Looked up in upper case, the row still matches, so appURL compares regardless of case;
        // version is empty when it is not given.
        base.rawQuery("SELECT version, appURL FROM dbReglages WHERE appURL = ?", arrayOf(URL_VALIDE.uppercase())).use {
            assertTrue(it.moveToFirst())
            assertEquals("", it.getString(0))
        }

        // Upgrading from 1 to 2 leaves the table empty, so the row inserted above is gone.
        aide.onUpgrade(base, 1, 2)
        base.rawQuery("SELECT COUNT(*) FROM dbReglages", null).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        aide.close()
    }
}
