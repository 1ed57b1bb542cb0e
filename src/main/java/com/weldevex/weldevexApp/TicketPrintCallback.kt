/*
 * Prints a full sale ticket. When invoked with a printer, it opens one LineApi and calls
 * SunmiPrinterManager.printSingleTicket nbTicket times. Each call receives the twenty-four stored
 * arrays, strings and numbers in constructor order. After the last copy it calls autoOut once.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class TicketPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray, private val tbClient: JSONArray,
    private val tbCorps1: JSONArray, private val total: String, private val tbTva: JSONArray,
    private val tbPaie1: JSONArray, private val tbSumup: JSONArray, private val sumupId: String,
    private val tbAbo: JSONArray, private val tbFid: JSONArray, private val solde: String,
    private val pied: String, private val qrCode1: String, private val qrCode2: String,
    private val codebarreClient: String, private val affichHT: Int, private val total4: String,
    private val termeTva: String, private val enteteVente: String, private val entetePaiement: String,
    private val enteteTva: String, private val totauxNf: String, private val idImprimante: Int
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        // With a null printer this callback prints nothing and shows no message, unlike the other
        // print callbacks shown.
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // nbTicket 2 gives two printSingleTicket calls on the same LineApi, then one
                // autoOut. With 0 or less only autoOut runs.
                for (i in 0 until nbTicket) {
                    // Arguments are positional and include several String and JSONArray values in
                    // a row, so a reordering here still compiles but sends values to the wrong
                    // parameters.
                    manager.printSingleTicket(
                        lineApi,
                        tbEntete, tbInfos, tbClient, tbCorps1, total, tbTva, tbPaie1,
                        tbSumup, sumupId, tbAbo, tbFid, solde, pied, qrCode1, qrCode2,
                        codebarreClient, affichHT, total4, termeTva, enteteVente,
                        entetePaiement, enteteTva, totauxNf, idImprimante
                    )
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException stops the remaining copies and skips autoOut. Its message is
                // shown and the stack trace logged.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        }
    }
}
