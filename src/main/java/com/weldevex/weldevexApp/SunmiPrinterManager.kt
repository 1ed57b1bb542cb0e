/*
 * Drives a Sunmi device's printer, segment display, cash drawer and customer-facing second screen
 * through the printerx SDK, and prints several ticket layouts from JSON. Every printWithDevice*
 * entry accepts only printer ids 12 and 13, gets the printer through ensurePrinterOnly, parses the
 * JSON in a perform* method and hands the values, with a copy count, to ensurePrinterAvailable
 * inside a callback; the printSingle* methods each write one copy of a layout to a LineApi, as the
 * Z report's inline callback shows. Lookup state is shared by all calls: imprimanteEnCours holds
 * the printer, and imprimanteInitialisationEnCours keeps initPrinter to one SDK lookup while later
 * callers poll. SDK answers and delayed steps run on the main looper. Two separate presentation
 * fields drive the second screen: customerPresentation for ensurePrinterWithLcdScreen and
 * ecranClient for the envoie* methods.
 */
package com.weldevex.weldevexApp

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.widget.Toast

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.Command
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.HumanReadable
import com.sunmi.printerx.style.BarcodeStyle
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.QrStyle
import com.sunmi.printerx.style.TextStyle

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SunmiPrinterManager(private val context: Context) {
    private var isInitialized = false
    private var displayType = SunmiDisplayType.NONE
    /**
     * Screen shown by ensurePrinterWithLcdScreen and closed only by stopCustomerPresentation. It
     * is kept apart from ecranClient, so each field has its own dismiss method and closing one
     * leaves the other up.
     */
    private var customerPresentation: CustomerPresentation? = null
    /**
     * Printer every job uses once found. While it is non-null, ensurePrinterOnly and
     * ensurePrinterAvailable answer at once without any lookup. Only initPrinter's listener sets
     * it; checkAndReinitialize and destroy clear it.
     */
    private var imprimanteEnCours: PrinterSdk.Printer? = null
    /**
     * True once a lookup has answered. onDefPrinter sets it even when it passes null, so it does
     * not by itself mean a printer is held; checkAndReinitialize therefore also tests
     * imprimanteEnCours.
     */
    private var imprimanteInitialisee: Boolean = false
    /**
     * Guard that keeps initPrinter to one running lookup. It is cleared when a lookup answers or
     * the SDK throws, and ensurePrinterAvailable keeps polling while it stays set.
     */
    private var imprimanteInitialisationEnCours: Boolean = false
    /**
     * Becomes true only after the INIT, WAKE and CLEAR sequence on the segment display ends with a
     * CLEAR that does not throw. It is reset whenever the printer is dropped, so a newly found
     * printer runs the sequence again.
     */
    private var segmentsInitialized = false
    /**
     * Customer screen used by the envoie*, scroll and inertia methods. afficheEcranClientOuLeCree
     * replaces it whenever it is not showing, and releasePresentation clears it.
     */
    private var ecranClient: CustomerPresentation? = null

    /**
     * Receives (connected, message) each time a lookup ends or fails. It runs on the main looper
     * when the listener answers, but on the caller's thread when getPrinter throws SdkException.
     */
    var onPrinterStatusChanged: ((Boolean, String?) -> Unit)? = null

    /**
     * Starts a fresh lookup when no printer is held or no lookup has answered yet. It passes no
     * onComplete, so if a lookup is already running, initPrinter returns without doing anything
     * and only onPrinterStatusChanged reports the result. Clearing segmentsInitialized makes the
     * next segment display rerun its start sequence on the new printer.
     */
    fun checkAndReinitialize() {
        if (!imprimanteInitialisee || imprimanteEnCours == null) {
            imprimanteInitialisee = false
            imprimanteEnCours = null
            segmentsInitialized = false
            initPrinter()
        }
    }

    /**
     * Reuses the held printer when there is one. Otherwise it runs initPrinter, which waits for a
     * lookup that is already running.
     */
    private fun ensurePrinterOnly(callback: (PrinterSdk.Printer?) -> Unit) {
        if (imprimanteEnCours != null) {
            callback(imprimanteEnCours)
            return
        }
        initPrinter(PrinterAvailableCallback(callback))
    }

    /**
     * Gets the printer like ensurePrinterOnly and, the first time, prepares its segment display
     * before calling back: INIT at once, WAKE 200 ms later and CLEAR at 400 ms, both delayed steps
     * posted on the main looper. callback gets null only when no printer was found; otherwise it
     * always gets the printer, even when a step throws. With the segments already set up, it is
     * called at once.
     */
    private fun ensurePrinterWithSegments(callback: (PrinterSdk.Printer?) -> Unit) {
        ensurePrinterOnly { printer ->
            if (printer == null) {
                callback(null)
                return@ensurePrinterOnly
            }

            if (!segmentsInitialized) {
                try {
                    val lcdApi = printer.lcdApi()
                    lcdApi.config(Command.INIT)
                    // A WAKE failure is ignored: the CLEAR step is already scheduled and still
                    // calls back.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            lcdApi.config(Command.WAKE)
                        } catch (e: Exception) {
                        }
                    }, 200)
                    // The callback waits for this step, so text goes to the display only after the
                    // whole sequence. Only a CLEAR that does not throw sets segmentsInitialized;
                    // after any failure the next call runs the full sequence again.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            lcdApi.config(Command.CLEAR)
                            segmentsInitialized = true
                            callback(printer)
                        } catch (e: Exception) {
                            callback(printer)
                        }
                    }, 400)

                } catch (e: Exception) {
                    // If lcdApi or INIT throws, no delayed step is scheduled and the caller gets
                    // the printer at once, with segmentsInitialized still false.
                    callback(printer)
                }
            } else {
                callback(printer)
            }
        }
    }

    /**
     * Needs no printer. The first time a presentation display is found, it shows
     * customerPresentation on it; later calls keep that screen. callback runs even with no second
     * display or when creating the screen throws, so the broadcast in performLcdScreenDisplay is
     * still attempted.
     */
    private fun ensurePrinterWithLcdScreen(callback: () -> Unit) {
        try {
            val display = getPresentationDisplay()
            if (display != null && customerPresentation == null) {
                customerPresentation = CustomerPresentation(context, display).apply {
                    show()
                }
            }
            callback()
        } catch (e: Exception) {
            callback()
        }
    }

    /**
     * Unlike ensurePrinterOnly, this waits for a running lookup by polling itself every 2000 ms on
     * the main looper instead of going through initPrinter again. Example: a lookup starts at 0 s
     * and answers with no printer at 1 s, clearing the running flag; the poll at 2 s sees neither
     * a printer nor a lookup and starts a fresh initPrinter, whose answer reaches callback.
     */
    private fun ensurePrinterAvailable(callback: (PrinterSdk.Printer?) -> Unit) {
        if (imprimanteEnCours != null) {
            callback(imprimanteEnCours)
        }
        // Si déjà en cours d'initialisation, attendre
        else if (imprimanteInitialisationEnCours) {
            Handler(Looper.getMainLooper()).postDelayed({
                ensurePrinterAvailable(callback) // Réessayer après un délai
            }, 2000)
        }
        // Initialiser la nouvelle imprimante
        else {
            // Both branches forward the printer as given, so callback gets null when the new
            // lookup finds nothing or the SDK throws.
            initPrinter { printer ->
                if (printer != null) {
                    callback(printer)
                } else {
                    callback(null)
                }
            }
        }
    }


    /**
     * Only one lookup runs at a time. A second call made while a lookup is running starts none:
     * its onComplete goes to ensurePrinterAvailable, which polls until that lookup has answered.
     */
    private fun initPrinter(onComplete: ((PrinterSdk.Printer?) -> Unit)? = null) {
        // Hands the waiting caller to the polling path. A null onComplete, as passed by
        // checkAndReinitialize, is dropped here with no effect.
        if (imprimanteInitialisationEnCours) {
            onComplete?.let { ensurePrinterAvailable(it) }
            return
        }

        // Set before getPrinter is called, so a request that arrives while the SDK is still
        // answering takes the branch above and does not start a second lookup.
        imprimanteInitialisationEnCours = true
        try {
            PrinterSdk.getInstance().getPrinter(context, object : PrinterSdk.PrinterListen {
                override fun onDefPrinter(printer: PrinterSdk.Printer?) {
                    // The listener posts to the main looper, so the fields and both callbacks are
                    // updated on the main thread whatever thread the SDK answers on.
                    Handler(Looper.getMainLooper()).post {
                        // A printer already taken from the list is kept, and not handed on again.
                        if (imprimanteEnCours != null) return@post
                        imprimanteEnCours = printer
                        // Set to true even when printer is null; after an empty answer, it is the
                        // null imprimanteEnCours that makes checkAndReinitialize try again.
                        imprimanteInitialisee = true
                        imprimanteInitialisationEnCours = false
                        if (printer != null) {
                            onPrinterStatusChanged?.invoke(true, "Imprimante connectée")
                        } else {
                            onPrinterStatusChanged?.invoke(false, "Aucune imprimante par défaut")
                        }
                        onComplete?.invoke(printer)
                    }
                }

                override fun onPrinters(printers: List<PrinterSdk.Printer>?) {

                    Handler(Looper.getMainLooper()).post {
                        val count = printers?.size ?: 0
                        // The list is used only while no printer is held, so a default printer set
                        // earlier by onDefPrinter is never replaced. An empty or null list ends a
                        // lookup that is still running with no printer.
                        if (imprimanteEnCours == null && count > 0 && printers != null) {
                            imprimanteEnCours = printers[0]
                            imprimanteInitialisee = true
                            imprimanteInitialisationEnCours = false
                            onPrinterStatusChanged?.invoke(true, "Première imprimante sélectionnée")
                            onComplete?.invoke(printers[0])
                        } else if (count == 0 && imprimanteInitialisationEnCours) {
                            imprimanteInitialisationEnCours = false
                            onPrinterStatusChanged?.invoke(false, "Aucune imprimante trouvée")
                            onComplete?.invoke(null)
                        }
                    }
                }
            })
        } catch (e: SdkException) {
            // Only SdkException is caught. The flag is cleared so the next request can start a
            // lookup, and the status callback and onComplete run directly on the caller's thread,
            // not posted.
            imprimanteInitialisationEnCours = false
            onPrinterStatusChanged?.invoke(false, "Erreur SDK: ${e.message}")
            e.printStackTrace()
            onComplete?.invoke(null)
        }
    }

    /**
     * Routes text by idAfficheur. 5 writes it to the printer's segment display once the start
     * sequence is done, 6 broadcasts it for the LCD presentation, and any other id is ignored
     * without a message. With 5 and no printer found, nothing is shown and no toast appears.
     */
    fun showTextOnDisplay(text: String, idAfficheur: Int) {
        when (idAfficheur) {
            5 -> {
                ensurePrinterWithSegments { printer ->
                    printer?.let { performSegmentDisplay(it, text) }
                }
            }
            6 -> {
                ensurePrinterWithLcdScreen {
                    performLcdScreenDisplay(text)
                }
            }
        }
    }

    /**
     * A new CustomerPresentation is created only when ecranClient is null or not showing. An
     * earlier screen that is no longer showing is replaced without being dismissed. The screen is
     * built with the context argument, not the class's own context.
     */
    fun afficheEcranClientOuLeCree(context: Context, ecranSecondaire: Display) {
        if (ecranClient?.isShowing == true) return
        val nouvelEcran = CustomerPresentation(context, ecranSecondaire)
        nouvelEcran.show()
        ecranClient = nouvelEcran
    }

    /**
     * Returns silently when getPresentationDisplay finds no second display, and the JSON is then
     * dropped. Otherwise it makes sure the screen is up before handing json to updateTable.
     */
    fun envoieTableSurEcranClient(context: Context, json: String) {
        val ecran = getPresentationDisplay() ?: return
        afficheEcranClientOuLeCree(context, ecran)
        ecranClient?.updateTable(json)
    }

    /**
     * Scroll and inertia calls only forward to an existing ecranClient and never create one;
     * before the first envoie* call they do nothing.
     */
    fun faitDefilerTableEcranClient(dyFraction: Float) {
        ecranClient?.faitDefilerTable(dyFraction)
    }

    fun lanceInertieEcranClient(vitesseFraction: Float) {
        ecranClient?.lanceInertieTable(vitesseFraction)
    }

    fun stoppeInertieEcranClient() {
        ecranClient?.stoppeInertieTable()
    }

    /**
     * Same display check as envoieTableSurEcranClient, then the text and image URL go to
     * updateDisplay.
     */
    fun envoieTexteSurEcranClient(context: Context, texte: String, urlImage: String) {
        val ecran = getPresentationDisplay() ?: return
        afficheEcranClientOuLeCree(context, ecran)
        ecranClient?.updateDisplay(texte, urlImage)
    }

    /**
     * Closes only ecranClient; the screen opened by ensurePrinterWithLcdScreen stays until
     * stopCustomerPresentation.
     */
    fun releasePresentation() {
        ecranClient?.dismiss()
        ecranClient = null
    }

    /**
     * Sends the text in the "text" extra of a broadcast with the action below. Underscores are
     * removed, not turned into spaces as on tickets, so "12_50" becomes "1250". A failure to send
     * is swallowed and the caller gets no signal.
     */
    private fun performLcdScreenDisplay(text: String) {
        try {
            val intent = Intent("com.weldevex.weldevexApp.UPDATE_PRESENTATION_DISPLAY")
            intent.putExtra("text", text.replace("_", ""))
            context.sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }

    // Recherche un écran secondaire (idéalement de type présentation)
    fun getPresentationDisplay(): Display? {
        return try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val displays = displayManager.displays

            // First choice is a display with FLAG_SECURE, FLAG_SUPPORTS_PROTECTED_BUFFERS and
            // FLAG_PRESENTATION all set; the first such display in the list wins.
            for (d in displays) {
                val supportsProtectedBuffers = (d.flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0
                val isSecure = (d.flags and Display.FLAG_SECURE) != 0
                val isTypePresentation = (d.flags and Display.FLAG_PRESENTATION) != 0

                if (isSecure && supportsProtectedBuffers && isTypePresentation) {
                    return d
                }
            }

            // Fallback: with no display carrying all three flags, the one at index 1 is used
            // whenever there are at least two, whatever its flags. A single display gives null,
            // which makes the envoie* methods return early and ensurePrinterWithLcdScreen skip the
            // screen.
            if (displays.size > 1) displays[1] else null
        } catch (e: Exception) {
            // Any exception, such as a failed service lookup or cast, also gives null.
            return null
        }
    }

    /**
     * Errors while dismissing are ignored. The field is cleared only when dismiss returns
     * normally, so after a failed dismiss the reference is kept and a later
     * ensurePrinterWithLcdScreen will not create a new screen.
     */
    fun stopCustomerPresentation() {
        try {
            customerPresentation?.dismiss()
            customerPresentation = null
        } catch (e: Exception) {
        }
    }

    /**
     * Writes the text to the segment display. Errors are only logged, so the caller gets no signal
     * that nothing was shown.
     */
    private fun performSegmentDisplay(printer: PrinterSdk.Printer, text: String) {
        try {
            val lcdApi = printer.lcdApi()
            lcdApi.showDigital(text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When no printer is found there is no message; the drawer simply stays shut.
     */
    fun openDrawerWithDevice() {
        ensurePrinterOnly { printer ->
            printer?.let { performDrawerOpen(it) }
        }
    }

    private fun performDrawerOpen(printer: PrinterSdk.Printer) {
        try {
            val cashDrawerApi = printer.cashDrawerApi()
            // Opens the drawer with a new DrawerOpenResult. Exceptions from cashDrawerApi or open
            // are swallowed.
            cashDrawerApi.open(DrawerOpenResult())
        } catch (e: Exception) {
        }
    }

    /**
     * Blank gap, written as an EMPTY dividing line of 17. Every layout uses it between sections
     * and once more at the end of each copy.
     */
    @Throws(SdkException::class)
    fun printSautDeLigne(api: LineApi) {
        api.printDividingLine(DividingLine.EMPTY, 17)
    }

    /**
     * Solid rule of 2, used under section headings and around the card receipt.
     */
    @Throws(SdkException::class)
    fun printLigneSeparation(api: LineApi) {
        api.printDividingLine(DividingLine.SOLID, 2)
    }

    /**
     * Sale ticket entry. Ids other than 12 and 13 are ignored with no message, as is a missing
     * printer, unlike most other entries, which show a toast for each case.
     */
    fun printWithDevice(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrint(it, jsonString, idImprimante) }
            }
        }
    }

    /**
     * Every key read below must exist: getJSONArray, getString and getInt throw JSONException on a
     * missing or mistyped key, and then nothing of this ticket prints and the invalid JSON message
     * is shown, as for the other print types.
     */
    private fun performPrint(printer: PrinterSdk.Printer, jsonString: String, idImprimante: Int) {
        try {
            val json = JSONObject(jsonString)
            // Extraire chaque tableau à partir du JSON
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val tbClient = json.getJSONArray("client")
            val tbCorps1 = json.getJSONArray("corps1")
            val total = json.getString("total")
            val tbTva = json.getJSONArray("tva")
            val tbPaie = json.getJSONArray("paie")
            val tbSumup = json.getJSONArray("sumup")
            val sumupId = json.getString("sumupId")
            val tbAbo = json.getJSONArray("abo")
            val tbFid = json.getJSONArray("fid")
            val solde = json.getString("solde")
            val pied = json.getString("pied")
            val qrCode1 = json.getString("qrCode1")
            val qrCode2 = json.getString("qrCode2")
            val codebarreClient = json.getString("codebarreClient")
            val nbTickets = json.getInt("nbTicket")
            val affichHT = json.getInt("affichHT")
            val total4 = json.getString("total4")
            val termeTVA = json.getString("termeTVA")
            val enteteVente = json.getString("enteteVente")
            val entetePaiement = json.getString("entetePaiement")
            val enteteTVA = json.getString("enteteTVA")
            val totauxNf = json.getString("totauxNF")
            // Reaching this point means imprimanteEnCours is set, so ensurePrinterAvailable calls
            // TicketPrintCallback at once. The callback receives nbTickets, this manager, every
            // parsed value and the printer id.
            ensurePrinterAvailable(TicketPrintCallback(nbTickets, this, tbEntete, tbInfos, tbClient, tbCorps1, total,
                tbTva, tbPaie, tbSumup, sumupId, tbAbo, tbFid, solde, pied, qrCode1, qrCode2, codebarreClient,
                affichHT, total4, termeTVA, enteteVente, entetePaiement, enteteTVA, totauxNf, idImprimante))
        }
        catch (e: JSONException) {
            // A parse failure stops before anything is printed. The toast is posted to the main
            // looper.
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Writes one copy of the sale ticket in a fixed order: header, first QR code, infos, customer
     * barcode, customer lines, sale heading, body, total, NF totals, VAT heading and lines,
     * excluding-tax total, payment heading and lines, card receipt, subscription and loyalty
     * lines, balance, footer and second QR code. Each block prints only when its string is not
     * empty or its array has items; array items are trimmed and blank ones are skipped.
     */
    @Throws(SdkException::class)
    fun printSingleTicket(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, tbClient: JSONArray, tbCorps1: JSONArray,
                          total: String, tbTva: JSONArray, tbPaie1: JSONArray, tbSumup: JSONArray, sumupID: String, tbAbo: JSONArray,
                          tbFid: JSONArray, solde: String, pied: String, qrCode1: String, qrCode2: String, codebarreClient: String,
                          affichHT: Int, total4: String, termeTVA: String, enteteVente: String, entetePaiement: String,
                          enteteTVA: String, totauxNF: String, idImprimante: Int) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                var isBold = false
                var textSize = 20
                // Style follows the index, not the printed item: item 0 gets bold 30 and the rest
                // get 20. So with a blank item 0, the first printed line is item 1 at plain 20.
                if (i == 0) {
                    isBold = true
                    textSize = 30
                }
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(textSize))
                }
            }
            printSautDeLigne(api)
        }

        // qrCode1 is centered at dot size 5, larger than the size 4 used for QR codes inside the
        // body.
        if (qrCode1.isNotEmpty()) {
            api.printQrCode(qrCode1, QrStyle.getStyle()
                                 .setAlign(Align.CENTER).setDot(5))
            printSautDeLigne(api)
        }

        count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    var isBold = false
                    var textSize = 20
                    // Same index rule as the header but smaller: bold 24 for item 0 and 20 after.
                    if (i == 0) {
                        isBold = true
                        textSize = 24
                    }
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(textSize))
                }
            }
            printSautDeLigne(api)
        }

        if (codebarreClient.isNotEmpty()) {
            // An empty text line goes before the barcode. The barcode is centered, 2 dots wide and
            // 40 high, and printed without its human-readable digits.
            api.printText("", TextStyle.getStyle())
            api.printBarCode(codebarreClient, BarcodeStyle.getStyle()
                                              .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
            printSautDeLigne(api)
        }

        count = tbClient.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbClient.optString(i).trim()
                if (item.isNotEmpty()) {
                    // Customer lines are all plain 22, with no special first line.
                    api.printText(item, TextStyle.getStyle()
                                        .enableBold(false).setTextSize(22))
                }
            }
            printSautDeLigne(api)
        }

        // Heading pattern also used for the VAT and payment sections: a gap, the title bold 24 on
        // the left, a solid rule, then a gap.
        if (enteteVente.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(enteteVente, TextStyle.getStyle()
                                       .enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        count = tbCorps1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbCorps1.optString(i).trim()
                if (item.isNotEmpty()) {
                    // Body items carry a five-character prefix: '-&-@-' makes a barcode, '-@-&-' a
                    // QR code, and anything else is a text line. Items are trimmed first, so
                    // leading spaces do not hide a prefix.
                    if (item.startsWith("-&-@-")) {
                        // Keeps characters 5 to 49. '-&-@-123456' gives '123456', and a
                        // 60-character item gives the 45 characters after the prefix.
                        val cleanItem = item.substring(5, minOf(50, item.length))
                        api.printBarCode(cleanItem, BarcodeStyle.getStyle()
                                                    .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
                        printSautDeLigne(api)
                    }
                    else {
                        if (item.startsWith("-@-&-")) {
                            // The QR payload is everything after the prefix, with no length cap,
                            // printed at dot size 4.
                            val cleanItem = item.substring(5)
                            api.printQrCode(cleanItem, QrStyle.getStyle()
                                                       .setAlign(Align.CENTER).setDot(4))
                            printSautDeLigne(api)
                        }
                        else {
                            // Underscores print as spaces in body text.
                            api.printText(item.replace("_", " "), TextStyle.getStyle())
                        }
                    }
                }
            }
            printSautDeLigne(api)
        }

        // Total is centered, bold 30.
        if (total.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total, TextStyle.getStyle().enableBold(true)
                                 .setTextSize(30))
            printSautDeLigne(api)
        }

        // initLine runs even when totauxNF is empty, and the two gaps below always print, so this
        // spacing appears on every ticket.
        api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
        if (totauxNF.isNotEmpty()) {
            api.printText(totauxNF, TextStyle.getStyle().enableBold(false)
                                    .setTextSize(22))
        }
        printSautDeLigne(api)
        printSautDeLigne(api)

        if (enteteTVA.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(enteteTVA, TextStyle.getStyle()
                                     .enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        // VAT lines also print with underscores turned into spaces.
        count = tbTva.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbTva.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item.replace("_", " "), TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        // The total excluding tax prints only when affichHT is exactly 1 and total4 is not empty.
        if (affichHT == 1 && total4.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total4, TextStyle.getStyle().enableBold(true)
                                  .setTextSize(30))
            printSautDeLigne(api)
        }

        if (entetePaiement.isNotEmpty()) {
            printSautDeLigne(api)
            // Unlike the other headings, no initLine comes before this one; left alignment is set
            // on the text style instead.
            api.printText(entetePaiement, TextStyle.getStyle().setAlign(Align.LEFT).enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        count = tbPaie1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbPaie1.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item.replace("_", " "), TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        count = tbSumup.length()
        // The card receipt needs both a non-empty sumup array and a non-empty sumupID. Its fixed
        // titles are centered bold 30, the ID bold 24, and the lines print as given, with
        // underscores kept, between two solid rules.
        if (count > 0 && sumupID.isNotEmpty()) {
            printLigneSeparation(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText("REÇU CARTE BANCAIRE", TextStyle.getStyle().enableBold(true).setTextSize(30))
            api.printText("A CONSERVER", TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(sumupID, TextStyle.getStyle().enableBold(true).setTextSize(24))
            printSautDeLigne(api)
            for (i in 0 until count) {
                val item = tbSumup.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        // Subscription and loyalty lines both print centered in bold 27, each block closed by a
        // gap.
        count = tbAbo.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbAbo.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(true)
                                        .setTextSize(27))
                }
            }
            printSautDeLigne(api)
        }

        count = tbFid.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbFid.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(true)
                                        .setTextSize(27))
                }
            }
            printSautDeLigne(api)
        }

        // Balance is centered, bold 27.
        if (solde.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(solde, TextStyle.getStyle().enableBold(true)
                                 .setTextSize(27))
            printSautDeLigne(api)
        }

        if (pied.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            // Printer 12 gets a smaller footer: 20, against 24 for any other id.
            if (idImprimante == 12) {
                api.printText(pied, TextStyle.getStyle().setTextSize(20))
            }
            else {
                api.printText(pied, TextStyle.getStyle().setTextSize(24))
            }
            printSautDeLigne(api)
        }

        // qrCode2 is centered at dot size 5 like qrCode1, with no gap of its own before the final
        // one.
        if (qrCode2.isNotEmpty()) {
            api.printQrCode(qrCode2, QrStyle.getStyle()
                                     .setAlign(Align.CENTER).setDot(5))
        }

        printSautDeLigne(api)
    }

    /**
     * Bill entry. Unsupported ids and a missing printer each get their own toast.
     */
    fun printWithDeviceAddition(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintAddition(it, jsonString) }
                    ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    /**
     * Reads a subset of the ticket keys; any missing or mistyped key stops with the invalid JSON
     * toast. The values go to AdditionPrintCallback with nbTickets and this manager.
     */
    private fun performPrintAddition(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val tbClient = json.getJSONArray("client")
            val tbCorps1 = json.getJSONArray("corps1")
            val total = json.getString("total")
            val tbTva = json.getJSONArray("tva")
            val nbTickets = json.getInt("nbTicket")
            val affichHT = json.getInt("affichHT")
            val total4 = json.getString("total4")
            val termeTVA = json.getString("termeTVA")
            val enteteVente = json.getString("enteteVente")
            val pied = json.getString("pied")
            ensurePrinterAvailable(AdditionPrintCallback(nbTickets, this, tbEntete, tbInfos, tbClient, tbCorps1,
                total, tbTva, pied, affichHT, total4, termeTVA, enteteVente))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Bill layout, lighter than the sale ticket: header lines all at 24 with item 0 bold, infos
     * and customer lines at default style, then sale heading, body with the same barcode and QR
     * prefixes, total, VAT term and lines, excluding-tax total and footer. It has no QR codes of
     * its own, payments or card receipt.
     */
    @Throws(SdkException::class)
    fun printSingleAddition(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, tbClient: JSONArray, tbCorps1: JSONArray,
                            total: String, tbTva: JSONArray, pied: String, affichHT: Int, total4: String, termeTVA: String,
                            enteteVente: String) {
        val count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                val isBold = (i == 0)
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(24))
                }
            }
            printSautDeLigne(api)
        }

        var count2 = tbInfos.length()
        if (count2 > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count2) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        count2 = tbClient.length()
        if (count2 > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count2) {
                val item = tbClient.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        if (enteteVente.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(enteteVente, TextStyle.getStyle().enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        count2 = tbCorps1.length()
        if (count2 > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count2) {
                val item = tbCorps1.optString(i).trim()
                if (item.isNotEmpty()) {
                    if (item.startsWith("-&-@-")) {
                        val cleanItem = item.substring(5, minOf(50, item.length))
                        api.printBarCode(cleanItem, BarcodeStyle.getStyle()
                                                    .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
                        printSautDeLigne(api)
                    }
                    else {
                        if (item.startsWith("-@-&-")) {
                            val cleanItem = item.substring(5)
                            api.printQrCode(cleanItem, QrStyle.getStyle()
                                                       .setAlign(Align.CENTER).setDot(4))
                            printSautDeLigne(api)
                        }
                        else {
                            api.printText(item.replace("_", " "), TextStyle.getStyle())
                        }
                    }
                }
            }
            printSautDeLigne(api)
        }

        if (total.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }

        // termeTVA prints bold on its own line right before the VAT lines, with no gap between
        // them.
        if (termeTVA.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(termeTVA, TextStyle.getStyle().enableBold(true))
        }

        count2 = tbTva.length()
        if (count2 > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count2) {
                val item = tbTva.optString(i).trim()
                if (item.isNotEmpty()) {
                    // Unlike the sale ticket, VAT lines print as given, underscores included.
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        // As on the sale ticket, the excluding-tax total needs affichHT exactly 1 and a non-empty
        // total4.
        if (affichHT == 1 && total4.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total4, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }
        if (pied.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            // The footer is always 24 here; this layout does not depend on the printer id.
            api.printText(pied, TextStyle.getStyle().setTextSize(24))
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Like printWithDevice, unsupported ids and a missing printer are ignored without a message.
     */
    fun printWithDeviceCash(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintCash(it, jsonString, idImprimante) }
            }
        }
    }

    /**
     * commentaire and operation are required keys even when empty; a missing one stops with the
     * invalid JSON toast.
     */
    private fun performPrintCash(printer: PrinterSdk.Printer, jsonString: String, idImprimante: Int) {
        try {
            val json = JSONObject(jsonString)
            // Extraire chaque tableau à partir du JSON
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val tbClient = json.getJSONArray("client")
            val operation = json.getString("operation")
            val entetePaiement = json.getString("entetePaiement")
            val tbPaie1 = json.getJSONArray("paie")
            val solde = json.getString("solde")
            val commentaire = json.getString("commentaire")
            val nbTickets = json.getInt("nbTicket")
            ensurePrinterAvailable(CashPrintCallback(nbTickets, this, tbEntete, tbInfos, tbClient, operation,
                entetePaiement, tbPaie1, solde, commentaire, idImprimante))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Cash operation slip: header at 30/20, infos at 24/20, customer lines at 22, then the
     * operation label centered bold 30, payment heading and lines, balance and comment. There is
     * no body, total or VAT.
     */
    @Throws(SdkException::class)
    fun printSingleCash(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, tbClient: JSONArray, operation: String,
                        entetePaiement: String, tbPaie1: JSONArray, solde: String, commentaire: String, idImprimante: Int) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                var isBold = false
                var textSize = 20
                if (i == 0) {
                    isBold = true
                    textSize = 30
                }
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(textSize))
                }
            }
            printSautDeLigne(api)
        }
        count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    var isBold = false
                    var textSize = 20
                    if (i == 0) {
                        isBold = true
                        textSize = 24
                    }
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(textSize))
                }
            }
            printSautDeLigne(api)
        }
        count = tbClient.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbClient.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(false).setTextSize(22))
                }
            }
            printSautDeLigne(api)
        }
        if (operation.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(operation, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }
        if (entetePaiement.isNotEmpty()) {
            printSautDeLigne(api)
            // As on the sale ticket, this heading sets left alignment on the text style rather
            // than through initLine.
            api.printText(entetePaiement, TextStyle.getStyle().setAlign(Align.LEFT).enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }
        count = tbPaie1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbPaie1.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item.replace("_", " "), TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }
        if (solde.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            // Balance is bold 30 here, against 27 on the sale ticket.
            api.printText(solde, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }
        if (commentaire.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            // Printer 12 gets the comment at 20, any other id at 24.
            if (idImprimante == 12) {
                api.printText(commentaire, TextStyle.getStyle().setTextSize(20))
            }
            else {
                api.printText(commentaire, TextStyle.getStyle().setTextSize(24))
            }
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Customer code card entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceCodeClient(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintCodeClient(it, jsonString) }
                    ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    /**
     * code, version and nbTicket are read with getInt, which also accepts numeric strings but
     * throws on anything that is not a number, giving the invalid JSON toast.
     */
    private fun performPrintCodeClient(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val code = json.getInt("code")
            val version = json.getInt("version")
            val codebarre = json.getString("codebarre")
            val nom = json.getString("nom")
            val date = json.getString("date")
            val vendeur = json.getString("vendeur")
            val nbTickets = json.getInt("nbTicket")
            ensurePrinterAvailable(CodeClientPrintCallback(nbTickets, this, code, version, codebarre, nom, date, vendeur))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Prints a customer code card whose sizes and extra lines depend on version.
     */
    @Throws(SdkException::class)
    fun printSingleCodeClient(api: LineApi, code: Int, version: Int, codebarre: String, nom: String, dateStr: String, vendeur: String) {
        // The Int parameter is shadowed by its text form. Since an Int always gives a non-empty
        // string, the code and name block below always prints.
        val code = code.toString()
        var hauteurCB = 40
        var largeurCB = 1
        var taille = 35
        var vendeurTexte: String = ""
        var dateTexte: String = ""
        // version picks the layout. 1 gives text 30, barcode height 80 and width 2, with no date.
        // 2 adds the date and seller. 3 and 4 keep text 35 with the 80/2 barcode, plus date and
        // seller. Any other value keeps text 35, a 40/1 barcode, and date and seller. Example:
        // version 3 prints the date at 30, the code bold 35 and a barcode 2 wide, 80 high.
        when (version) {
            1 -> {
                taille = 30
                hauteurCB = 80
                largeurCB = 2
            }
            2 -> {
                taille = 30
                hauteurCB = 80
                largeurCB = 2
                dateTexte = dateStr
                vendeurTexte = vendeur
            }
            3, 4 -> {
                hauteurCB = 80
                largeurCB = 2
                dateTexte = dateStr
                vendeurTexte = vendeur
            }
            else -> {
                dateTexte = dateStr
                vendeurTexte = vendeur
            }
        }

        // The seller line, prefixed 'Par ', appears only under a non-empty date. Both lines are 5
        // smaller than the code.
        if (dateTexte.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(dateTexte, TextStyle.getStyle().enableBold(false).setTextSize(taille - 5))
            if (vendeurTexte.isNotEmpty()) {
                api.printText("Par $vendeurTexte", TextStyle.getStyle().enableBold(false).setTextSize(taille - 5))
            }
            printSautDeLigne(api)
        }

        if (code.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(code, TextStyle.getStyle().enableBold(true).setTextSize(taille))
            // The name follows the code at the same size, not bold; an empty name still produces a
            // line.
            api.printText(nom, TextStyle.getStyle().enableBold(false).setTextSize(taille))
        }

        if (codebarre.isNotEmpty()) {
            // An empty text line precedes the barcode, which is centered, with its digits hidden.
            api.printText("", TextStyle.getStyle())
            api.printBarCode(codebarre, BarcodeStyle.getStyle()
                                        .setAlign(Align.CENTER).setDotWidth(largeurCB).setBarHeight(hauteurCB).setReadable(HumanReadable.HIDE))
            printSautDeLigne(api)
        }

        // Version 4 ends with a tall EMPTY dividing line of 700 instead of the usual gap.
        if (version == 4) {
            api.printDividingLine(DividingLine.EMPTY, 700)
        }
        else {
            printSautDeLigne(api)
        }
    }

    /**
     * Gift slip entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceGift(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintGift(it, jsonString) }
                    ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    /**
     * Only header, infos, body, footer, sale heading and copy count are required for this layout.
     */
    private fun performPrintGift(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val tbCorps1 = json.getJSONArray("corps1")
            val pied = json.getString("pied")
            val nbTickets = json.getInt("nbTicket")
            val enteteVente = json.getString("enteteVente")
            ensurePrinterAvailable(GiftPrintCallback(nbTickets, this, tbEntete, tbInfos, tbCorps1, pied, enteteVente))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Gift slip: header at 24 with item 0 bold, infos at default style, sale heading, body with
     * the same barcode and QR prefixes, and footer at 24. It carries no total, VAT or payment
     * lines.
     */
    @Throws(SdkException::class)
    fun printSingleGift(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, tbCorps1: JSONArray, pied: String, enteteVente: String) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                val isBold = (i == 0)
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(24))
                }
            }
            printSautDeLigne(api)
        }
        count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }
        if (enteteVente.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(enteteVente, TextStyle.getStyle().enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }
        count = tbCorps1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbCorps1.optString(i).trim()
                if (item.isNotEmpty()) {
                    if (item.startsWith("-&-@-")) {
                        val cleanItem = item.substring(5, minOf(50, item.length))
                        api.printBarCode(cleanItem, BarcodeStyle.getStyle()
                                                    .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
                        printSautDeLigne(api)
                    }
                    else {
                        if (item.startsWith("-@-&-")) {
                            val cleanItem = item.substring(5)
                            api.printQrCode(cleanItem, QrStyle.getStyle()
                                                       .setAlign(Align.CENTER).setDot(4))
                            printSautDeLigne(api)
                        }
                        else {
                            api.printText(item.replace("_", " "), TextStyle.getStyle())
                        }
                    }
                }
            }
            printSautDeLigne(api)
        }
        if (pied.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(pied, TextStyle.getStyle().setTextSize(24))
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Note slip entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceNote(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintNote(it, jsonString) }
                    ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    private fun performPrintNote(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val intitule = json.getString("intitule")
            val total = json.getString("total")
            val nbTickets = json.getInt("nbTicket")
            ensurePrinterAvailable(NotePrintCallback(nbTickets, this, tbEntete, tbInfos, intitule, total))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Note slip: header at 24 with item 0 bold, infos at default style, then intitule and total
     * centered.
     */
    @Throws(SdkException::class)
    fun printSingleNote(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, intitule: String, total: String) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                val isBold = (i == 0)
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(24))
                }
            }
            printSautDeLigne(api)
        }
        count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }
        // Both blocks test total, so intitule prints only together with a non-empty total, at bold
        // 24 above it. An empty intitule with a non-empty total still prints an empty line.
        if (total.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(intitule, TextStyle.getStyle().enableBold(true).setTextSize(24))
            printSautDeLigne(api)
        }
        if (total.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Production slip entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceProd(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintProd(it, jsonString) }
                    ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    /**
     * Only infos, corps1 and nbTicket are required for this layout.
     */
    private fun performPrintProd(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Extraire chaque tableau à partir du JSON
            val tbInfos = json.getJSONArray("infos")
            val tbCorps1 = json.getJSONArray("corps1")
            val nbTickets = json.getInt("nbTicket")
            ensurePrinterAvailable(ProdPrintCallback(nbTickets, this, tbInfos, tbCorps1))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Production slip, with every block centered: the first info line at default style and later
     * ones bold 30, closed by a solid rule and two gaps. Body text is also bold 30, with the same
     * barcode and QR prefixes.
     */
    @Throws(SdkException::class)
    fun printSingleProd(api: LineApi, tbInfos: JSONArray, tbCorps1: JSONArray) {
        var count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                if (item.isNotEmpty()) {
                    // Style follows the index: a blank item 0 means no line prints at the default
                    // style, and item 1 still prints bold 30.
                    if (i == 0) {
                        api.printText(item, TextStyle.getStyle())
                    }
                    else {
                        api.printText(item, TextStyle.getStyle().enableBold(true).setTextSize(30))
                    }
                }
            }
            printLigneSeparation(api)
            printSautDeLigne(api)
            printSautDeLigne(api)
        }
        count = tbCorps1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbCorps1.optString(i).trim()
                if (item.isNotEmpty()) {
                    if (item.startsWith("-&-@-")) {
                        val cleanItem = item.substring(5, minOf(50, item.length))
                        api.printBarCode(cleanItem, BarcodeStyle.getStyle()
                                                 .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
                        printSautDeLigne(api)
                    }
                    else {
                        if (item.startsWith("-@-&-")) {
                            val cleanItem = item.substring(5)
                            api.printQrCode(cleanItem, QrStyle.getStyle()
                                                    .setAlign(Align.CENTER).setDot(4))
                            printSautDeLigne(api)
                        }
                        else {
                            api.printText(item.replace("_", " "), TextStyle.getStyle().enableBold(true).setTextSize(30))
                        }
                    }
                }
            }
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Recap entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceRecap(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintRecap(it, jsonString, idImprimante)
                } ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    private fun performPrintRecap(printer: PrinterSdk.Printer, jsonString: String, idImprimante: Int) {
        try {
            val json = JSONObject(jsonString)
            // Extraire chaque tableau à partir du JSON
            val tbEntete = json.getJSONArray("entete")
            val tbInfos = json.getJSONArray("infos")
            val tbClient = json.getJSONArray("client")
            val tbCorps1 = json.getJSONArray("corps1")
            val total = json.getString("total")
            val pied = json.getString("pied")
            val nbTickets = json.getInt("nbTicket")
            val enteteVente = json.getString("enteteVente")
            val totauxNF = json.getString("totauxNF")
            ensurePrinterAvailable(RecapPrintCallback(nbTickets, this, tbEntete, tbInfos, tbClient, tbCorps1, total, pied, enteteVente, totauxNF, idImprimante))
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Recap ticket: the sale ticket's header, infos, customer lines, sale heading, body, total, NF
     * totals and footer, without VAT, payments, QR codes, customer barcode or card receipt.
     */
    @Throws(SdkException::class)
    fun printSingleRecap(api: LineApi, tbEntete: JSONArray, tbInfos: JSONArray, tbClient: JSONArray, tbCorps1 : JSONArray,
                         total: String, pied: String, enteteVente: String, totauxNF: String, idImprimante: Int) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                var isBold = false
                var taille = 20
                if (i == 0) {
                    isBold = true
                    taille = 30
                }
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(taille))
                }
            }
            printSautDeLigne(api)
        }

        count = tbInfos.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbInfos.optString(i).trim()
                var taille = 20
                var isBold = false
                if (i == 0) {
                    taille = 24
                    isBold = true
                }
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(taille))
                }
            }
            printSautDeLigne(api)
        }

        count = tbClient.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbClient.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle()
                                        .enableBold(false).setTextSize(22))
                }
            }
            printSautDeLigne(api)
        }

        if (enteteVente.isNotEmpty()) {
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            api.printText(enteteVente, TextStyle.getStyle().enableBold(true).setTextSize(24))
            printLigneSeparation(api)
            printSautDeLigne(api)
        }

        count = tbCorps1.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbCorps1.optString(i).trim()
                if (item.isNotEmpty()) {
                    if (item.startsWith("-&-@-")) {
                        val cleanItem = item.substring(5, minOf(50, item.length))
                        api.printBarCode(cleanItem, BarcodeStyle.getStyle()
                                                 .setAlign(Align.CENTER).setDotWidth(2).setBarHeight(40).setReadable(HumanReadable.HIDE))
                        printSautDeLigne(api)
                    }
                    else {
                        if (item.startsWith("-@-&-")) {
                            val cleanItem = item.substring(5)
                            api.printQrCode(cleanItem, QrStyle.getStyle()
                                                    .setAlign(Align.CENTER).setDot(4))
                            printSautDeLigne(api)
                        }
                        else {
                            api.printText(item.replace("_", " "), TextStyle.getStyle())
                        }
                    }
                }
            }
            printSautDeLigne(api)
        }

        if (total.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(total, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }

        // As on the sale ticket, these two gaps print even when totauxNF is empty.
        api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
        if (totauxNF.isNotEmpty()) {
            api.printText(totauxNF, TextStyle.getStyle().enableBold(false).setTextSize(22))
        }
        printSautDeLigne(api)
        printSautDeLigne(api)

        if (pied.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            // Printer 12 gets the footer at 20, any other id at 24.
            if (idImprimante == 12) {
                api.printText(pied, TextStyle.getStyle().setTextSize(20))
            }
            else {
                api.printText(pied, TextStyle.getStyle().setTextSize(24))
            }
            printSautDeLigne(api)
        }
        printSautDeLigne(api)
    }

    /**
     * Z report entry. Unsupported ids and a missing printer each get a toast.
     */
    fun printWithDeviceZ(jsonString: String, idImprimante: Int) {
        if (idImprimante == 12 || idImprimante == 13) {
            ensurePrinterOnly { printer ->
                printer?.let { performPrintZ(it, jsonString)
                } ?: showMessage("❌ Imprimante Sunmi non disponible")
            }
        }
        else {
            showMessage("❌ ID imprimante non supporté: $idImprimante")
        }
    }

    /**
     * Every key below must be present, including the aff* flags read as numbers; one missing key
     * stops the whole report with the invalid JSON toast.
     */
    private fun performPrintZ(printer: PrinterSdk.Printer, jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Extraire chaque tableau à partir du JSON
            val tbEntete = json.getJSONArray("entete")
            val titre = json.getString("titre")
            val tbPresentation = json.getJSONArray("presentation")
            val affCaisse = json.getInt("affCaisse")
            val tbOuverture = json.getJSONArray("ouverture")
            val tbEncaissement = json.getJSONArray("encaissement")
            val tbOperations = json.getJSONArray("operations")
            val tbCloture = json.getJSONArray("cloture")
            val tbCredit = json.getJSONArray("credit")
            val affCa = json.getInt("affCa")
            val tbCaParTva = json.getJSONArray("caParTva")
            val tbCaTotaux = json.getJSONArray("caTotaux")
            val tbTicketTotaux = json.getJSONArray("ticketTotaux")
            val tbFactTotaux = json.getJSONArray("factTotaux")
            val tbProduits = json.getJSONArray("produits")
            val tbServices = json.getJSONArray("services")
            val tbTables = json.getJSONArray("tables")
            val affRemises = json.getInt("affRemises")
            val tbCadeaux = json.getJSONArray("cadeaux")
            val tbRemises = json.getJSONArray("remises")
            val affTarifs = json.getInt("affTarifs")
            val tbTarifs = json.getJSONArray("tarifs")
            val affFamilles = json.getInt("affFamilles")
            val tbFamilles = json.getJSONArray("familles")
            val affVendeurs = json.getInt("affVendeurs")
            val tbVendeurs = json.getJSONArray("vendeurs")
            val tbCollabs = json.getJSONArray("collabs")
            val tbArticles = json.getJSONArray("articles")
            val affCashback = json.getInt("affCashback")
            val tbCashback = json.getJSONArray("cashback")
            val nbTickets = json.getInt("nbTicket")
            // Built inline instead of as a callback class. It prints nbTickets copies on the same
            // LineApi and calls autoOut once after the last. With nbTickets at 0 or below, repeat
            // runs no copy, but autoOut is still called. A null printer skips everything, and an
            // SdkException stops the remaining copies and is only logged.
            val printerCallback: (PrinterSdk.Printer?) -> Unit = { imprimante ->
                if (imprimante != null) {
                    try {
                        val api = imprimante.lineApi()
                        repeat(nbTickets) {
                            printSingleZ(api, tbEntete, titre, tbPresentation, affCaisse, tbOuverture, tbEncaissement,
                                tbOperations, tbCloture, tbCredit, affCa, tbCaParTva, tbCaTotaux, tbTicketTotaux, tbFactTotaux, tbProduits, tbServices,
                                tbTables, affRemises, tbCadeaux, tbRemises, affTarifs, tbTarifs, affFamilles, tbFamilles, affVendeurs, tbVendeurs,
                                tbCollabs, tbArticles, affCashback, tbCashback)
                        }
                        api.autoOut()
                    } catch (e: SdkException) {
                        e.printStackTrace()
                    }
                }
            }
            ensurePrinterAvailable(printerCallback)
        }
        catch (e: JSONException) {
            showMessage("JSON du ticket de caisse non valide")
        }
    }

    /**
     * Z report in fixed order: header, title, presentation lines, then optional blocks switched on
     * by affCaisse, affCa, affRemises, affTarifs, affFamilles, affVendeurs and affCashback, each
     * only when its flag is exactly 1. The best sellers print whenever articles has items.
     */
    @Throws(SdkException::class)
    fun printSingleZ(api: LineApi, tbEntete: JSONArray, titre: String, tbPresentation: JSONArray, affCaisse: Int, tbOuverture: JSONArray,
                     tbEncaissement: JSONArray, tbOperations: JSONArray, tbCloture: JSONArray, tbCredit: JSONArray, affCa: Int,
                     tbCaParTva: JSONArray, tbCaTotaux: JSONArray, tbTicketTotaux: JSONArray, tbFactTotaux: JSONArray, tbProduits: JSONArray,
                     tbServices: JSONArray, tbTables: JSONArray, affRemises: Int, tbCadeaux: JSONArray, tbRemises: JSONArray, affTarifs: Int,
                     tbTarifs: JSONArray, affFamilles: Int, tbFamilles: JSONArray, affVendeurs: Int, tbVendeurs: JSONArray, tbCollabs: JSONArray,
                     tbArticles: JSONArray, affCashback: Int, tbCashback: JSONArray) {
        var count = tbEntete.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            for (i in 0 until count) {
                val item = tbEntete.optString(i).trim()
                val isBold = (i == 0)
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle().enableBold(isBold).setTextSize(24))
                }
            }
            printSautDeLigne(api)
        }

        if (titre.isNotEmpty()) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText(titre, TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
        }

        count = tbPresentation.length()
        if (count > 0) {
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbPresentation.optString(i).trim()
                if (item.isNotEmpty()) {
                    api.printText(item, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        // With the flag at 1, the rule and the CAISSE title print even when all five sub-arrays
        // are empty. Each sub-array prints under its own bold 24 title only when it has items,
        // with underscores as spaces.
        if (affCaisse == 1) {
            if (affCaisse == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("CAISSE", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbOuverture.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("MONTANTS EN CAISSE A L'OUVERTURE", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbOuverture.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbEncaissement.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("ENCAISSEMENTS DES VENTES", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbEncaissement.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbOperations.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("OPERATIONS DE CAISSE", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbOperations.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbCloture.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("MONTANTS ACTUELS EN CAISSE", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbCloture.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbCredit.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("CREDITS EFFECTUES", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbCredit.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }
        }

        // Same pattern: the turnover title prints whenever affCa is 1, and each of the seven
        // sub-arrays adds its own titled list only when it has items.
        if (affCa == 1) {
            if (affCa == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("CHIFFRE D'AFFAIRES", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbCaParTva.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("C.A. VENTILE PAR TVA", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbCaParTva.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbCaTotaux.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("C.A. GLOBAL", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbCaTotaux.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbTicketTotaux.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("TICKETS DE CAISSE", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbTicketTotaux.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbFactTotaux.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("FACTURES", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbFactTotaux.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbProduits.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("PRODUITS", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbProduits.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbServices.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("SERVICES", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbServices.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbTables.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("TABLES", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbTables.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }
        }

        // Gifts and discounts block: cadeaux prints under TOTAUX and remises under VENTILATION,
        // each only when it has items.
        if (affRemises == 1) {
            if (affRemises == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("CADEAUX ET REMISES", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbCadeaux.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("TOTAUX", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbCadeaux.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }

            count = tbRemises.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                api.printText("VENTILATION", TextStyle.getStyle().enableBold(true).setTextSize(24))
                printSautDeLigne(api)
                for (i in 0 until count) {
                    val item = tbRemises.optString(i).trim()
                    if (item.isNotEmpty()) {
                        api.printText(item.replace("_", " "), TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }
        }

        // Rates block: title when affTarifs is 1, then the rate lines, where '@' marks
        // subheadings.
        if (affTarifs == 1) {
            if (affTarifs == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("TARIFS", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbTarifs.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                for (i in 0 until count) {
                    val item = tbTarifs.optString(i).trim()
                    if (item.isNotEmpty()) {
                        // An item containing '@' becomes a subheading: a gap, then the item in
                        // bold with every '@' removed and underscores as spaces, so
                        // '@Boissons_froides' prints as 'Boissons froides'. Other items print
                        // plain.
                        if (item.indexOf("@") > -1) {
                            printSautDeLigne(api)
                            // toRegex on '@' matches the literal character, so each occurrence is
                            // removed, wherever it sits in the item.
                            var newItem = item.replace("@".toRegex(), "")
                            newItem = newItem.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle().enableBold(true))
                        }
                        else {
                            val newItem = item.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle())
                        }
                    }
                }
                printSautDeLigne(api)
            }
        }

        if (affFamilles == 1) {
            if (affFamilles == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("FAMILLES", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbFamilles.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                for (i in 0 until count) {
                    val item = tbFamilles.optString(i).trim()
                    if (item.isNotEmpty()) {
                        // Family lines use the same '@' subheading rule as the rates.
                        if (item.indexOf("@") > -1) {
                            printSautDeLigne(api)
                            var newItem = item.replace("@".toRegex(), "")
                            newItem = newItem.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle().enableBold(true))
                        }
                        else {
                            val newItem = item.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle())
                        }
                    }
                }
                printSautDeLigne(api)
            }
        }

        if (affVendeurs == 1) {
            if (affVendeurs == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("VENDEURS", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbVendeurs.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                for (i in 0 until count) {
                    val item = tbVendeurs.optString(i).trim()
                    if (item.isNotEmpty()) {
                        // Seller lines use the same '@' subheading rule.
                        if (item.indexOf("@") > -1) {
                            printSautDeLigne(api)
                            var newItem = item.replace("@".toRegex(), "")
                            newItem = newItem.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle().enableBold(true))
                        }
                        else {
                            val newItem = item.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle())
                        }
                    }
                }
                printSautDeLigne(api)

            }

            // Collaborators print only inside the sellers block, so affVendeurs must also be 1.
            // Their centered title prints only when the array has items, and the '@' rule applies
            // again.
            count = tbCollabs.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("COLLABORATEURS", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                for (i in 0 until count) {
                    val item = tbCollabs.optString(i).trim()
                    if (item.isNotEmpty()) {
                        if (item.indexOf("@") > -1) {
                            printSautDeLigne(api)
                            var newItem = item.replace("@".toRegex(), "")
                            newItem = newItem.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle().enableBold(true))
                        }
                        else {
                            val newItem = item.replace("_", " ")
                            api.printText(newItem, TextStyle.getStyle())
                        }
                    }
                }
                printSautDeLigne(api)
            }
        }

        // Best sellers are not switched by a flag: the block, with its rule and title, prints
        // whenever articles has items.
        count = tbArticles.length()
        if (count > 0) {
            printLigneSeparation(api)
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
            api.printText("MEILLEURES VENTES", TextStyle.getStyle().enableBold(true).setTextSize(30))
            printSautDeLigne(api)
            api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
            for (i in 0 until count) {
                val item = tbArticles.optString(i).trim()
                if (item.isNotEmpty()) {
                    val newItem = item.replace("_", " ")
                    api.printText(newItem, TextStyle.getStyle())
                }
            }
            printSautDeLigne(api)
        }

        // Cashback block: title when affCashback is 1, then lines with underscores as spaces and
        // no '@' rule.
        if (affCashback == 1) {
            if (affCashback == 1) {
                printLigneSeparation(api)
                printSautDeLigne(api)
                api.initLine(BaseStyle.getStyle().setAlign(Align.CENTER))
                api.printText("CASHBACK", TextStyle.getStyle().enableBold(true).setTextSize(30))
                printSautDeLigne(api)
            }

            count = tbCashback.length()
            if (count > 0) {
                api.initLine(BaseStyle.getStyle().setAlign(Align.LEFT))
                for (i in 0 until count) {
                    val item = tbCashback.optString(i).trim()
                    if (item.isNotEmpty()) {
                        val newItem = item.replace("_", " ")
                        api.printText(newItem, TextStyle.getStyle())
                    }
                }
                printSautDeLigne(api)
            }
        }

        // Final gap after each copy; nbTickets copies follow one another with no autoOut between
        // them.
        printSautDeLigne(api)
    }

    /**
     * Resets all lookup state so the next request starts a new lookup, drops the status listener
     * and destroys the SDK instance, ignoring errors. Neither customer screen is dismissed here;
     * releasePresentation and stopCustomerPresentation do that.
     */
    fun destroy() {
        imprimanteInitialisee = false
        imprimanteInitialisationEnCours = false
        imprimanteEnCours = null
        onPrinterStatusChanged = null
        segmentsInitialized = false
        try {
            PrinterSdk.getInstance().destroy()
        } catch (e: Exception) {
        }
    }

    /**
     * Posts to the main looper so it can be called from SDK callbacks or other threads; the toast
     * uses the class's context and is shown for the short duration.
     */
    fun showMessage(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
