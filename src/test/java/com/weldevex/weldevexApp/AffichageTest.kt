/*
 * Drives the displays, the cash drawer and the customer screen through the page bridge, then
 * checks what shows up in the printer log, in dialogs and in toasts. MainActivity's test-print
 * button is checked as well. Before each test, demarre adds a second display, starts the web
 * screen and clears the log, so papier() holds only that test's output. The customer screen is
 * read as the latest dialog, searched through the helpers vues and textes.
 */
package com.weldevex.weldevexApp

import android.app.Dialog
import android.graphics.Bitmap
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import com.sunmi.printerx.PrinterSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Displays, cash drawer, printer status and the test print button. */
@RunWith(RobolectricTestRunner::class)
class AffichageTest {
    private lateinit var pont: WebAppActivity.PontWebApp

    @Before
    fun demarre() {
        // The customer-screen tests need this second display to exist before the activity is
        // created.
        ShadowDisplayManager.addDisplay("w480dp-h800dp")
        pont = demarreWebApp().second
        ShadowLog.clear()
    }

    /**
     * Assumes the bridge call just before opened the customer screen; any dialog shown later would
     * be returned instead.
     */
    private fun ecranClient(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Returns the first view of type T found depth-first under the dialog; it throws if there is
     * none.
     */
    private inline fun <reified T> vueDe(dialog: Dialog): T = vues(dialog.window!!.decorView).filterIsInstance<T>().first()

    @Test
    fun texteSurAfficheurSegments() {
        pont.showTextOnDisplay("12,50", 5)
        // Moves the main looper 500 ms forward. The log then shows the display being initialised,
        // woken and cleared before the text appears.
        idle(500)
        assertEquals(listOf("[AFFICHEUR INIT]", "[AFFICHEUR WAKE]", "[AFFICHEUR CLEAR]", "[AFFICHEUR] 12,50"), papier())
    }

    @Test
    fun texteSurEcranClient() {
        pont.showTextOnDisplay("Total :_<b>12,50</b>", 6)
        idle()
        val ecran = ecranClient()
        assertTrue(ecran.isShowing)
        // "_" and the <b> tags are dropped, so "Total :_<b>12,50</b>" shows as "Total :12,50".
        assertTrue(textes(ecran.window!!.decorView).contains("Total :12,50"))

        pont.stopCustomerPresentation()
        assertFalse(ecran.isShowing)
    }

    @Test
    fun tableSurEcranClientQuiDefileEtSArrete() {
        // Forty rows, enough for the table to have room to scroll.
        val lignes = (1..40).map { """{"typ":"LIGNE","nom":"Article $it","qt":"1","prix":"2,00","tot":"2,00"}""" }
        pont.envoieTableSurEcranClient("""{"lignes":[${lignes.joinToString(",")},{"typ":"VIDE"},
            {"typ":"SEC_ARTICLES","qt":"40","tot":"80,00"},{"typ":"SEC_PAIEMENT","apayer":"80,00","paye":"20,00","statut":"Reste","reste":"60,00"}]}""")
        idle()
        val ecran = ecranClient()
        val t = textes(ecran.window!!.decorView)
        assertTrue(t.containsAll(listOf("Nom", "Article 40", "ARTICLES", "80,00", "PAIEMENT", "A payer", "Reste 60,00")))

        val defilement = vueDe<ScrollView>(ecran)
        idle(100)
        pont.faitDefilerTableEcranClient(0.25f)
        val apres = defilement.scrollY
        // Read straight after the call, so the scroll is expected to have been applied without any
        // idling.
        assertTrue(apres > 0)

        // Robolectric draws no frames: each frame's computeScroll is called here.
        val images = { n: Int -> repeat(n) { idle(16); defilement.computeScroll() } }
        pont.lanceInertieEcranClient(2f)
        images(3)
        assertTrue(defilement.scrollY > apres)
        pont.stoppeInertieEcranClient()
        val arret = defilement.scrollY
        images(10)
        // Ten more frames after the stop leave the position exactly where it was.
        assertEquals(arret, defilement.scrollY)

        pont.envoieTableSurEcranClient("""{"bienvenue":true}""")
        // The welcome payload replaces the whole table with a single text.
        assertEquals(listOf("Bienvenue !"), textes(ecran.window!!.decorView))

        pont.releasePresentation()
        assertFalse(ecran.isShowing)
    }

    @Test
    fun texteEtImageSurEcranClient() {
        val image = File.createTempFile("image", ".png")
        image.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        pont.envoieTexteSurEcranClient("Bonne_journée", image.toURI().toString())
        val ecran = ecranClient()
        assertTrue(textes(ecran.window!!.decorView).contains("Bonnejournée"))
        val vue = vueDe<ImageView>(ecran)
        val limite = System.currentTimeMillis() + 10_000
        // The image loads asynchronously: the test polls every 20 ms for up to 10 s, running the
        // looper each time.
        while (vue.drawable == null && System.currentTimeMillis() < limite) { Thread.sleep(20); idle() }
        assertTrue(vue.drawable != null)

        // Après une table, le texte remet son écran à la place
        pont.envoieTableSurEcranClient("""{"lignes":[]}""")
        pont.envoieTexteSurEcranClient("Merci", "")
        // With an empty image address, the only text left on the screen is "Merci".
        assertEquals(listOf("Merci"), textes(ecran.window!!.decorView))
    }

    @Test
    fun tiroirOuvert() {
        pont.openDrawerWithDevice()
        assertEquals(listOf("[TIROIR OUVERT]"), papier())

        // Demandé pendant une recherche d'imprimante, il s'ouvre quand elle a répondu
        val gestionnaire = SunmiPrinterManager(RuntimeEnvironment.getApplication())
        gestionnaire.checkAndReinitialize()
        gestionnaire.openDrawerWithDevice()
        idle(2000)
        // The second drawer line appears only after idle(2000), once the search has answered.
        assertEquals(listOf("[TIROIR OUVERT]", "[TIROIR OUVERT]"), papier())
    }

    @Test
    fun etatDeLImprimante() {
        val (ecran, _) = demarreWebApp()
        assertEquals("Imprimante connectée", ShadowToast.getTextOfLatestToast())
        val sdk = PrinterSdk.getInstance()
        ecran.pause().stop().destroy()
        // Destroying the activity gives up the SDK instance, so getInstance returns a different
        // object afterwards.
        assertNotSame(sdk, PrinterSdk.getInstance())

        // Une recherche seulement quand aucune imprimante n'est tenue : au début et après destroy.
        val gestionnaire = SunmiPrinterManager(ecran.get())
        val etats = mutableListOf<String?>()
        val ecoute = { _: Boolean, message: String? -> etats += message; Unit }
        gestionnaire.onPrinterStatusChanged = ecoute
        // Two checks in a row give only one message, because the second finds the printer already
        // held.
        repeat(2) { gestionnaire.checkAndReinitialize(); idle() }
        gestionnaire.destroy()
        // Set again after destroy, before the next check, so the third check's message reaches
        // etats.
        gestionnaire.onPrinterStatusChanged = ecoute
        gestionnaire.checkAndReinitialize()
        idle()
        assertEquals(listOf("Imprimante connectée", "Imprimante connectée"), etats)
    }

    @Test
    fun boutonDeTestImprime() {
        val reglages = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // first() throws if no button carries this exact text.
        reglages.window.decorView.touchables.filterIsInstance<Button>().first { it.text == "TEST IMPRESSION" }.performClick()
        assertEquals(listOf("[LEFT 24] 🎉 Test impression RÉUSSIE - approche Sunmi!"), papier())
        assertEquals("🖨️ Impression envoyée comme la démo!", ShadowToast.getTextOfLatestToast())
    }
}
