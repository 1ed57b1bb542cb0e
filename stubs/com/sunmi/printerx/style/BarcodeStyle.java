/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.HumanReadable;

public class BarcodeStyle {
    private Align align = Align.LEFT;
    private int dotWidth = 2;
    private int barHeight = 80;
    private HumanReadable readable;

    private BarcodeStyle() {
    }

    public static BarcodeStyle getStyle() {
        return new BarcodeStyle();
    }

    public BarcodeStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public BarcodeStyle setDotWidth(int dotWidth) {
        this.dotWidth = dotWidth;
        return this;
    }

    public BarcodeStyle setBarHeight(int barHeight) {
        this.barHeight = barHeight;
        return this;
    }

    public BarcodeStyle setReadable(HumanReadable readable) {
        this.readable = readable;
        return this;
    }

    @Override
    public String toString() {
        return align + " CODE-BARRES " + dotWidth + "x" + barHeight + (readable == null ? "" : " " + readable);
    }
}
