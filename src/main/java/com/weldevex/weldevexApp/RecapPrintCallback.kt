/*
 * Prints a recap job. Given a printer, it opens one LineApi and calls
 * SunmiPrinterManager.printSingleRecap nbTicket times with the stored arrays, strings and
 * idImprimante. It then calls autoOut once after the last copy.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class RecapPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray, private val tbClient: JSONArray,
    private val tbCorps1: JSONArray, private val total: String, private val pied: String,
    private val enteteVente: String, private val totauxNf: String, private val idImprimante: Int
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // Copies share one LineApi. A count of 2 gives two printSingleRecap calls and one
                // autoOut. A count of 0 or less gives only autoOut.
                for (i in 0 until nbTicket) {
                    manager.printSingleRecap(lineApi, tbEntete, tbInfos, tbClient, tbCorps1, total, pied, enteteVente, totauxNf, idImprimante)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException ends the loop early and skips autoOut. Other exceptions are not
                // caught.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // A null printer only produces this message, and nothing is printed.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
