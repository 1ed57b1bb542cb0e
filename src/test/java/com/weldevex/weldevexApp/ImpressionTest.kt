/*
 * Sends each of the nine print calls the page uses through the bridge and reads the printer log as
 * the paper. Each log line is "[alignment, options, size] text". The tests check how the JSON
 * fields and flags choose what gets printed: "_" inside a line becomes a space, and nbTicket
 * repeats the whole ticket. demarre starts the web screen and clears the log so every test reads
 * only its own paper. The last test covers invalid JSON and an unknown printer id.
 */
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

    /**
     * Lists become JSONArray and every other value goes in as it is. Keys map to values, so a
     * repeated key would keep only its last value.
     */
    private fun json(vararg champs: Pair<String, Any>) =
        JSONObject(champs.associate { (cle, valeur) -> cle to if (valeur is List<*>) JSONArray(valeur) else valeur }).toString()

    /**
     * Stands for the sections the page sends with no lines.
     */
    private val vide = emptyList<String>()

    @Test
    fun ticketDeVenteEnAutantDExemplairesQueNbTicket() {
        // As the assertions show, a corps1 line starting "-&-@-" prints as a barcode and one
        // starting "-@-&-" prints as a QR code.
        pont.printWithDevice(json("entete" to listOf("Ma Boutique", "Rue du Port"), "infos" to listOf("Ticket 42"),
            "client" to vide, "corps1" to listOf("Café_2,50", "-&-@-1234567890", "-@-&-https://ex.example/t/42"),
            "total" to "TOTAL 2,50", "tva" to vide, "paie" to listOf("CB_2,50"), "sumup" to vide, "sumupId" to "",
            "abo" to vide, "fid" to vide, "solde" to "", "pied" to "Merci", "qrCode1" to "", "qrCode2" to "",
            "codebarreClient" to "", "nbTicket" to 2, "affichHT" to 0, "total4" to "", "termeTVA" to "",
            "enteteVente" to "", "entetePaiement" to "PAIEMENTS", "enteteTVA" to "", "totauxNF" to ""), 12)
        val p = papier()
        // nbTicket 2 prints the whole ticket twice, so the header line appears exactly twice.
        assertEquals(2, p.count { it == "[CENTER gras 30] Ma Boutique" })
        // "Café_2,50" is printed as "Café 2,50".
        assertTrue(p.contains("[LEFT 24] Café 2,50"))
        assertTrue(p.contains("[CENTER CODE-BARRES 2x40 HIDE] 1234567890"))
        assertTrue(p.contains("[CENTER QR point 4] https://ex.example/t/42"))
        assertTrue(p.contains("[CENTER 20] Merci"))
    }

    @Test
    fun addition() {
        pont.printWithDeviceAddition(json("entete" to listOf("Ma Boutique"), "infos" to vide, "client" to vide,
            "corps1" to listOf("Menu_12,00"), "total" to "A PAYER 12,00", "tva" to listOf("TVA 10% 1,09"), "nbTicket" to 1,
            "affichHT" to 1, "total4" to "HT 10,91", "termeTVA" to "TVA", "enteteVente" to "ADDITION", "pied" to "A bientôt"), 13)
        val p = papier()
        // With affichHT 1, total4 is printed in bold size 30 and termeTVA becomes the heading of
        // the VAT lines.
        assertTrue(p.containsAll(listOf("[CENTER gras 24] Ma Boutique", "[LEFT gras 24] ADDITION", "[LEFT 24] Menu 12,00",
            "[LEFT gras 24] TVA", "[LEFT 24] TVA 10% 1,09", "[CENTER gras 30] HT 10,91", "[CENTER 24] A bientôt")))
    }

    @Test
    fun operationDeCaisse() {
        pont.printWithDeviceCash(json("entete" to listOf("Ma Boutique"), "infos" to vide, "client" to vide,
            "operation" to "RETRAIT 50,00", "entetePaiement" to "", "paie" to listOf("Espèces_-50,00"), "solde" to "",
            "commentaire" to "Banque", "nbTicket" to 1), 12)
        // The operation is printed as the bold title and the comment as the small centred last
        // text.
        assertTrue(papier().containsAll(listOf("[CENTER gras 30] RETRAIT 50,00", "[LEFT 24] Espèces -50,00", "[CENTER 20] Banque")))
    }

    @Test
    fun codeClientSelonSaVersion() {
        // Fields shared by both versions; the version key is added afterwards, so it is never
        // duplicated.
        val code = arrayOf("code" to 1234, "codebarre" to "C1234", "nom" to "Dupont", "date" to "12/12/2026", "vendeur" to "Léa", "nbTicket" to 1)
        pont.printWithDeviceCodeClient(json(*code, "version" to 1), 12)
        // Version 1 prints the exact sequence: code, name, an empty line, the barcode, then two
        // 17-high blank feeds.
        assertEquals(listOf("[CENTER gras 30] 1234", "[CENTER 30] Dupont", "[CENTER 24] ", "[CENTER CODE-BARRES 2x80 HIDE] C1234",
            "[LIGNE EMPTY 17]", "[LIGNE EMPTY 17]"), papier())

        ShadowLog.clear()
        pont.printWithDeviceCodeClient(json(*code, "version" to 4), 12)
        val p = papier()
        // Version 4 starts with the date and "Par " plus the seller, and ends with a 700-high
        // blank feed.
        assertEquals(listOf("[CENTER 30] 12/12/2026", "[CENTER 30] Par Léa"), p.take(2))
        assertEquals("[LIGNE EMPTY 700]", p.last())
    }

    @Test
    fun ticketCadeauSansPrix() {
        pont.printWithDeviceGift(json("entete" to listOf("Ma Boutique"), "infos" to listOf("Ticket 42"),
            "corps1" to listOf("Écharpe"), "pied" to "Échange sous 30 jours", "nbTicket" to 1, "enteteVente" to "TICKET CADEAU"), 12)
        assertTrue(papier().containsAll(listOf("[LEFT gras 24] TICKET CADEAU", "[LEFT 24] Écharpe", "[CENTER 24] Échange sous 30 jours")))
    }

    @Test
    fun noteSansTotalNImprimePasSonIntitule() {
        val note = arrayOf("entete" to listOf("Ma Boutique"), "infos" to vide, "intitule" to "NOTE DE FRAIS", "nbTicket" to 1)
        pont.printWithDeviceNote(json(*note, "total" to "35,00"), 12)
        // With a non-empty total, the title is printed bold above that total.
        assertTrue(papier().containsAll(listOf("[CENTER gras 24] NOTE DE FRAIS", "[CENTER gras 30] 35,00")))

        ShadowLog.clear()
        pont.printWithDeviceNote(json(*note, "total" to ""), 12)
        // With an empty total, the title is not printed anywhere on the paper.
        assertTrue(papier().none { it.contains("NOTE DE FRAIS") })
    }

    @Test
    fun bonDeProduction() {
        pont.printWithDeviceProd(json("infos" to listOf("Table 4", "Cuisine"), "corps1" to listOf("2_Pizza"), "nbTicket" to 1), 13)
        // The first info line is centred at 24, the second is bold at 30, and a solid rule comes
        // after them.
        assertEquals(listOf("[CENTER 24] Table 4", "[CENTER gras 30] Cuisine", "[LIGNE SOLID 2]"), papier().take(3))
        assertTrue(papier().contains("[CENTER gras 30] 2 Pizza"))
    }

    @Test
    fun recapitulatif() {
        pont.printWithDeviceRecap(json("entete" to listOf("Ma Boutique"), "infos" to vide, "client" to listOf("M. Dupont"),
            "corps1" to listOf("Café_2,50"), "total" to "TOTAL 2,50", "pied" to "Merci", "nbTicket" to 1,
            "enteteVente" to "RECAPITULATIF", "totauxNF" to "Totaux NF"), 12)
        // The client line is printed at 22, smaller than the body lines.
        assertTrue(papier().containsAll(listOf("[LEFT 22] M. Dupont", "[LEFT gras 24] RECAPITULATIF", "[CENTER 22] Totaux NF", "[CENTER 20] Merci")))
    }

    @Test
    fun rapportZAvecUneSectionAfficheeEtUneMasquee() {
        // Every section list is given, all of them empty; only the fields under test carry lines.
        val listes = listOf("presentation", "encaissement", "operations", "cloture", "credit", "caTotaux", "ticketTotaux",
            "factTotaux", "produits", "services", "tables", "cadeaux", "remises", "tarifs", "familles", "vendeurs", "collabs",
            "articles", "cashback").map { it to vide }
        pont.printWithDeviceZ(json(*listes.toTypedArray(), "entete" to listOf("Ma Boutique"), "titre" to "Z N°7",
            "affCaisse" to 1, "ouverture" to listOf("Espèces_100,00"), "affCa" to 0, "caParTva" to listOf("TVA 20%_50,00"),
            "affRemises" to 0, "affTarifs" to 0, "affFamilles" to 0, "affVendeurs" to 0, "affCashback" to 0, "nbTicket" to 1), 12)
        val p = papier()
        assertTrue(p.containsAll(listOf("[CENTER gras 30] Z N°7", "[CENTER gras 30] CAISSE",
            "[LEFT gras 24] MONTANTS EN CAISSE A L'OUVERTURE", "[LEFT 24] Espèces 100,00")))
        // affCa 0 hides the turnover section, including the caParTva line that was passed.
        assertTrue(p.none { it.contains("CHIFFRE D'AFFAIRES") || it.contains("TVA 20%") })
    }

    @Test
    fun jsonInvalideOuImprimanteInconnueSontSignales() {
        pont.printWithDeviceAddition("{pas du json", 12)
        idle()
        // Badly formed JSON is reported in a toast and nothing is thrown back to the page.
        assertEquals("JSON du ticket de caisse non valide", ShadowToast.getTextOfLatestToast())

        pont.printWithDeviceNote(json("entete" to vide, "infos" to vide, "intitule" to "", "total" to "1", "nbTicket" to 1), 14)
        idle()
        // Printer id 14 is rejected with a toast that names the id.
        assertEquals("❌ ID imprimante non supporté: 14", ShadowToast.getTextOfLatestToast())
        // Neither the invalid JSON nor the unknown id puts anything on the paper.
        assertTrue(papier().isEmpty())
    }
}
