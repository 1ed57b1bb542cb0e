/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.api.LineApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports one default printer. What its line printer is given is kept until autoOut(), then put
 * out to the Android log under {@link #TAG}, one line each; the segment display and the cash
 * drawer write there too.
 */
public class PrinterSdk {
    public static final String TAG = "ImprimanteSunmi";

    private static PrinterSdk instance;
    private Printer imprimanteParDefaut;

    private PrinterSdk() {
    }

    public static synchronized PrinterSdk getInstance() {
        if (instance == null) {
            instance = new PrinterSdk();
        }
        return instance;
    }

    public void getPrinter(Context context, PrinterListen listen) throws SdkException {
        if (imprimanteParDefaut == null) {
            imprimanteParDefaut = new Printer();
        }
        listen.onDefPrinter(imprimanteParDefaut);
        List<Printer> imprimantes = new ArrayList<>();
        imprimantes.add(imprimanteParDefaut);
        listen.onPrinters(imprimantes);
    }

    public void destroy() {
        synchronized (PrinterSdk.class) {
            instance = null;
        }
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static class Printer {
        private final LineApi lineApi = new LineApi();
        private final LcdApi lcdApi = new LcdApi();
        private final CashDrawerApi cashDrawerApi = new CashDrawerApi();

        public LineApi lineApi() {
            return lineApi;
        }

        public LcdApi lcdApi() {
            return lcdApi;
        }

        public CashDrawerApi cashDrawerApi() {
            return cashDrawerApi;
        }
    }
}
