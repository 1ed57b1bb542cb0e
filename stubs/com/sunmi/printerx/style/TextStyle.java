/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

/** Bold and size of a text; it prints with the alignment of its line (LineApi.initLine). */
public class TextStyle {
    private boolean bold;
    private int textSize = 24;

    private TextStyle() {
    }

    public static TextStyle getStyle() {
        return new TextStyle();
    }

    public TextStyle enableBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public TextStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /** The line's alignment is the one printed. */
    public TextStyle setAlign(Align align) {
        return this;
    }

    @Override
    public String toString() {
        return (bold ? "gras " : "") + textSize;
    }
}
