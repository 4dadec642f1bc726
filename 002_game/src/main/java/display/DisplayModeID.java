/*
 * Identifies a display mode by width, height and refresh rate, built from an AWT mode, a NEWT
 * MonitorMode, a "width:height:refreshRate" string, or left unset with every field -1. It serves
 * as a hash key for mode maps; equality allows 0.1 Hz of refresh difference, and distanceTo ranks
 * how near two modes are.
 */
package display;

import com.jogamp.newt.MonitorMode;

import java.awt.DisplayMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DisplayModeID {
	public final int width, height;
	public final float refreshRate;

	private final static DecimalFormat twoPoint = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH));

	public DisplayModeID(DisplayMode mode) {
		this.width = mode.getWidth();
		this.height = mode.getHeight();
		this.refreshRate = mode.getRefreshRate();
	}

	public DisplayModeID(MonitorMode mode) {
		this.width = mode.getSurfaceSize().getResolution().getWidth();
		this.height = mode.getSurfaceSize().getResolution().getHeight();
		this.refreshRate = mode.getRefreshRate();
	}

	public DisplayModeID(String str) {
		// The limit of 3 keeps extra colons in the refresh part, which then fails to parse.
		// Example: "1920:1080:59.94" gives 1920, 1080, 59.94; a width below 640, a height below
		// 360 or a non-number becomes -1 with a warning, since NumberFormatException is an
		// IllegalArgumentException.
		String[] split = str.trim().split(":", 3);
		if (split.length < 3) {
			System.err.println("Warning: Invalid display mode id: " + str + ", should be width:height:refreshRate");
			width = -1;
			height = -1;
			refreshRate = -1;
			return;
		}
		int i;
		try {
			i = Integer.parseInt(split[0]);
			if (i < 640 && i != -1) {
				throw new IllegalArgumentException(i + " is not a valid width");
			}
		} catch (IllegalArgumentException e) {
			i = -1;
			System.err.println("Warning: Invalid display width: " + e.getMessage());
		}
		width = i;
		try {
			i = Integer.parseInt(split[1]);
			if (i < 360 && i != -1) {
				throw new IllegalArgumentException(i + " is not a valid height");
			}
		} catch (IllegalArgumentException e) {
			i = -1;
			System.err.println("Warning: Invalid display height: " + e.getMessage());
		}
		height = i;
		float f;
		try {
			f = Float.parseFloat(split[2]);
		} catch (IllegalArgumentException e) {
			f = -1.f;
			System.err.println("Warning: Invalid display refresh rate: " + e.getMessage());
		}
		refreshRate = f;
	}

	public DisplayModeID() {
		this.width = -1;
		this.height = -1;
		this.refreshRate = -1.f;
	}

	@Override public String toString() {
		return "" + this.width + ":" + this.height + ":" + this.refreshRate;
	}

	/**
	 * @return is this displayModeID even set?
	 */
	public boolean isNull() {
		// Any field at -1 marks the id as unset, shown by name() as "Default".
		if (this.width == -1 || this.height == -1 || this.refreshRate == -1.f) return true;
		return false;
	}

	@Override public int hashCode() {
		return (this.width << 20) + (this.height << 8) + (int)this.refreshRate;
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof DisplayModeID) {
			if (((DisplayModeID)obj).width == this.width &&
					((DisplayModeID)obj).height == this.height &&
					Math.abs(((DisplayModeID)obj).refreshRate - this.refreshRate) < 0.1) {
				return true;
			} else return false;
		}
		return false;
	}

	public String name() {
		if (isNull()) {
			return "Default";
		} else {
			// Locale.ENGLISH forces a dot separator and "0.##" drops trailing zeros, so 60.0
			// prints as "60Hz" and 59.94 as "59.94Hz".
			return this.width + "x" + this.height + " " + twoPoint.format(this.refreshRate) + "Hz";
		}
	}

	/**
	 * @param cmp comparision
	 * @return roughly the distance to cmp, Integer.MAX_VALUE if only one of them is unset
	 */
	public int distanceTo(DisplayModeID cmp) {
		if (isNull()) {
			if (cmp.isNull()) return 0;
			else return Integer.MAX_VALUE;
		}
		if (cmp.isNull()) {
			return Integer.MAX_VALUE;
		}
		// Pixel differences in both axes plus 1 if refresh rates differ at all; e.g. 1280x720@60
		// to 1366x768@60 gives 86 + 48 = 134.
		return Math.abs(this.height - cmp.height) +
				Math.abs(this.width - cmp.width) +
				(this.refreshRate == cmp.refreshRate ? 0 : 1);
	}
}
