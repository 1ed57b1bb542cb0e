/*
 * Stand-in for the Sunmi printer SDK (not served by any registry; the printer, segment display and
 * cash drawer are a device), written from the app's calls only. See PrinterSdk.
 */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.RenderColor;
import com.sunmi.render.format.Format;

/** The style of a line, given to LineApi.initLine. */
public class BaseStyle {
    private Align align = Align.LEFT;
    private int width;
    private int height;
    private int posX;
    private RenderColor renderColor;

    protected BaseStyle() {
    }

    public static BaseStyle getStyle() {
        return new BaseStyle();
    }

    public Format format() {
        Format format = new Format();
        format.align = align.ordinal();
        format.width = width;
        format.height = height;
        format.posX = posX;
        format.renderColor = renderColor == null ? -1 : renderColor.ordinal();
        return format;
    }

    public BaseStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public BaseStyle setWidth(int val) {
        width = val;
        return this;
    }

    public BaseStyle setHeight(int val) {
        height = val;
        return this;
    }

    public BaseStyle setPosX(int val) {
        posX = val;
        return this;
    }

    public BaseStyle setRenderColor(RenderColor renderColor) {
        this.renderColor = renderColor;
        return this;
    }
}
