/*
 * Writes and reads a small version header made of the byte 1, the ASCII text VERSION_ with a
 * three-digit zero-padded number, and then a 0 byte. readVersionString expects exactly what
 * writeVersionString emits. It fails with MissingVersionStringException when the header is absent
 * or malformed.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VersionStringUtil {
		
	/**
	 * Locale.ENGLISH keeps the digits ASCII, and the pattern pads them, so 7 is written as 007.
	 */
	private static DecimalFormat fmt = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	
	
	
	public static class MissingVersionStringException extends IOException {

		private static final long serialVersionUID = -5710998370430802599L;
		
		public MissingVersionStringException(String message) {
			super(message);
		}
		
	}
	
	
	public static void writeVersionString(OutputStream fout, int version) throws IllegalArgumentException, IOException {
		if (version<0)
			throw new IllegalArgumentException("Version cannot be negative (got "+version+")");
		// A value of 1000 or more would need four digits and would not fit the eleven bytes the
		// reader accepts.
		if (version>=1000)
			throw new IllegalArgumentException("Version must be below 1000 (got "+version+")");
		
		String vStr = "VERSION_" + fmt.format(version);
		
		fout.write(1); // SOH
		for (int i=0; i<vStr.length(); i++)
			fout.write(vStr.charAt(i));
		fout.write(0); // NULL
	}
	
	
	public static int readVersionString(InputStream fin) throws MissingVersionStringException, IOException  {
		// Check if the file starts with SOH character (a marker)
		int ch = fin.read();		
		if (ch != 1)
			throw new MissingVersionStringException("No SOH character prepended before version string");
		
		// Read version string
		byte[] buf = new byte["VERSION_XXX".length()];
		int i = 0;
		// Copies bytes until the 0 terminator, which is consumed but not stored; more than eleven
		// bytes before it is rejected.
		do {
			ch = fin.read();
			if (ch == 0) break;
			else if (ch == -1) {
				throw new MissingVersionStringException("File ended before version string was terminated");
			}
			else if (i >= buf.length) {
				throw new MissingVersionStringException("Expected null terminator for version string at byte "+(1+buf.length));
			}
			else buf[i++] = (byte)ch;
		} while (true);
				
		String str = new String(buf, 0, i, "US-ASCII");		
		// A 1 byte followed directly by a 0 byte gives an empty string here.
		if (str.isEmpty())
			throw new MissingVersionStringException("File predates version string mechanism");
		
		int version = -1;
		try {
			// Takes the characters from index 8 onward, so VERSION_042 yields 42.
			version = Integer.parseInt(str.substring(buf.length-3));
		} catch (NumberFormatException e) {
			throw new MissingVersionStringException("\""+str+"\" is not a valid version string.");
		}
		return version;
	}
}
