/*
 * Width buckets chosen from display density by AndroidSystemUtils.getDisplayWidthClass, each
 * carrying a label, a typical display width in pixels and the matching density constant. toString
 * returns the label, not the constant name, and CLASS_UNKNOWN reuses the 320-pixel medium-density
 * values.
 */
package com.talrotra.lib.utils;

import android.util.DisplayMetrics;

public enum DisplayWidthClass {

    CLASS_240 ("240",240, DisplayMetrics.DENSITY_LOW),
    CLASS_320   ("320",   320, DisplayMetrics.DENSITY_MEDIUM),
    CLASS_480   ("480",   480, DisplayMetrics.DENSITY_HIGH),
    CLASS_640   ("640",   640, DisplayMetrics.DENSITY_XHIGH),
    CLASS_UNKNOWN   ("unknown",   320, DisplayMetrics.DENSITY_MEDIUM),;

    private final String asString;
	private final int commonDisplayWidth;
	private final int commonDisplayDensity;

	private DisplayWidthClass(final String asString, final int commonDisplayWidth, final int commonDisplayDensity) {
		this.asString = asString;
		this.commonDisplayWidth = commonDisplayWidth;
		this.commonDisplayDensity = commonDisplayDensity;
	}

	@Override
	public String toString() {
		return asString;
	}

	public int getCommonDisplayWidth() {
		return commonDisplayWidth;
	}

	public int getCommonDisplayDensity() {
		return commonDisplayDensity;
	}
}
