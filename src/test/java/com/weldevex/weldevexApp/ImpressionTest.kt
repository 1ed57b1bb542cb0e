package com.weldevex.weldevexApp

import android.widget.Button
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The nine print types as the page sends them through the bridge, read on the printer's paper. */
@RunWith(RobolectricTestRunner::class)
class ImpressionTest {
    private lateinit var pont: WebAppActivity.PontWebApp

    @Before
    fun demarre() {
        pont = demarreWebApp().second
        ShadowLog.clear()
    }

    private fun json(vararg champs: Pair<String, Any>) =
        JSONObject(champs.associate { (cle, valeur) -> cle to if (valeur is List<*>) JSONArray(valeur) else valeur }).toString()

    private fun imprime(): List<String> = papier().also { it.forEach(::println) }

    private val vide = emptyList<String>()

    @Test
    fun ticketDeVenteEnAutantDExemplairesQueNbTicket() {
        pont.printWithDevice(json("entete" to listOf("Ma Boutique", "Rue du Port"), "infos" to listOf("Ticket 42"),
            "client" to vide, "corps1" to listOf("Café_2,50", "-&-@-1234567890", "-@-&-https://ex.example/t/42"),
            "total" to "TOTAL 2,50", "tva" to vide, "paie" to listOf("CB_2,50"), "sumup" to vide, "sumupId" to "",
            "abo" to vide, "fid" to vide, "solde" to "", "pied" to "Merci", "qrCode1" to "", "qrCode2" to "",
            "codebarreClient" to "", "nbTicket" to 2, "affichHT" to 0, "total4" to "", "termeTVA" to "",
            "enteteVente" to "", "entetePaiement" to "PAIEMENTS", "enteteTVA" to "", "totauxNF" to ""), 12)
        val p = imprime()
        assertEquals(2, p.count { it == "[CENTER gras 30] Ma Boutique" })
        assertTrue(p.contains("[LEFT 24] Café 2,50"))
        assertTrue(p.contains("[CENTER CODE-BARRES 2x40 HIDE] 1234567890"))
        assertTrue(p.contains("[CENTER QR point 4] https://ex.example/t/42"))
        assertTrue(p.contains("[CENTER 20] Merci"))
    }
}
