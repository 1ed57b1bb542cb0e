/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.api;

import android.util.Log;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.DividingLine;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The line printer: each call adds a line to the paper, autoOut() puts it out. A text line takes
 * the alignment of the last initLine; a QR code or barcode its own style's.
 */
public class LineApi {
    private final List<String> papier = new ArrayList<>();
    private Align alignement = Align.LEFT;

    public synchronized void initLine(BaseStyle style) {
        alignement = Align.values()[style.format().align];
    }

    public synchronized void printText(String text, TextStyle style) {
        papier.add("[" + alignement + " " + style + "] " + text);
    }

    public synchronized void printQrCode(String code, QrStyle style) {
        papier.add("[" + style + "] " + code);
    }

    public synchronized void printBarCode(String code, BarcodeStyle style) {
        papier.add("[" + style + "] " + code);
    }

    public synchronized void printDividingLine(DividingLine line, int height) {
        papier.add("[LIGNE " + line + " " + height + "]");
    }

    public synchronized void autoOut() {
        for (String ligne : papier) {
            Log.i(PrinterSdk.TAG, ligne);
        }
        papier.clear();
    }
}
