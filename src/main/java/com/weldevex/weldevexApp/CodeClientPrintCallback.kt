package com.weldevex.weldevexApp

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException

internal class CodeClientPrintCallback(
    private val nbTicket: Int,
    private val manager: SunmiPrinterManager,
    private val code: Int, private val version: Int, private val codebarre: String,
    private val nom: String, private val dateStr: String, private val vendeur: String
) : Function1<PrinterSdk.Printer?, Unit> {
    override fun invoke(printer: PrinterSdk.Printer?) {
        if (printer != null) {
            try {
                val lineApi = printer.lineApi()
                // With nbTicket 0 or less the loop is skipped, but autoOut still runs.
                for (i in 0 until nbTicket) {
                    manager.printSingleCodeClient(lineApi, code, version, codebarre, nom, dateStr, vendeur)
                }
                lineApi.autoOut()
            } catch (e: SdkException) {
                // On SdkException the remaining copies and autoOut are skipped. The message is
                // shown and the stack trace logged.
                manager.showMessage("❌ Erreur impression: ${e.message}")
                e.printStackTrace()
            }
        } else {
            // With a null printer nothing is printed.
            manager.showMessage("❌ Impossible de connecter l'imprimante")
        }
    }
}
