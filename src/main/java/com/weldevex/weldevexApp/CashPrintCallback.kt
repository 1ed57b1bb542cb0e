/*
 * Prints a cash operation job. Given a non-null printer, it opens one LineApi and calls
 * SunmiPrinterManager.printSingleCash nbTicket times with the stored arrays, strings and
 * idImprimante. After the last copy it calls autoOut once.
 */
package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import org.json.JSONArray

internal class CashPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val tbEntete: JSONArray, private val tbInfos: JSONArray, private val tbClient: JSONArray,
    private val operation: String, private val entetePaiement: String, private val tbPaie1: JSONArray,
    private val solde: String, private val commentaire: String, private val idImprimante: Int
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // All copies go one after another on the same LineApi. A count of 3 gives three
                // printSingleCash calls followed by one autoOut.
                for (i in 0 until nbTicket) {
                    manager.printSingleCash(lineApi, tbEntete, tbInfos, tbClient, operation, entetePaiement, tbPaie1, solde, commentaire, idImprimante)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // An SdkException thrown mid-loop leaves the later copies and autoOut unexecuted.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // A null printer is reported through showMessage and nothing is printed.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
