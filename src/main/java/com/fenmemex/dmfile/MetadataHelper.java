package com.fenmemex.dmfile;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Package-internal helper functions to parse/make metadata column values. All elements in this
 * class must be thread safe.
 */
final class MetadataHelper {

	//
	// Basic column utilities
	//

	/**
	* Text encoding used for converting between text and binary objects. Using a constant here
	* makes the parsing/making logic more consistent.
	*/
	static String encoding() {
		return "UTF-8";
	}

	/**
	* Parse a boolean value that would be '0' or '1'. Anything other than '1' results in a false
	* return value.
	*/
	static boolean parseFileBoolean(String val) {
		boolean ret = false;
		if (val != null && (val.equals ("1"))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Make a boolean file value from a boolean.
	 */
	static String makeFileBoolean(boolean val) {
		return (val ? "1" : "0");
	}

	/**
	* Helper function to parse a boolean in STRING format of value '1', 'true', 'y', ignoring case.
	*/
	static boolean parseStringBoolean(String val) {
		boolean ret = false;
		if (val != null && (val.equals ("1") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("Y"))) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Make a boolean string value from a boolean.
	 */
	static String makeStringBoolean(boolean val) {
		return (val ? "true" : "false");
	}

	/**
	* Attempt to parse a long from a string. If unable to do so, return 'def'.
	*/
	static long parseLong(String val, long def) {
		long ret = def;
		if (val != null) {
			try {
				ret = Long.parseLong(val);
			} catch (NumberFormatException e) {
				// Nothing to do
			}
		}
		return ret;
	}
	
	/**
	 * Make a decimal representation of a number.
	 */
	static String makeLong(long val){		
		return Long.toString(val);	
	}

	/**
	* Attempt to parse an int from a string. If unable to do so, return 'def'.
	*/
	static int parseInt(String val, int def) {
		int ret = def;
		if (val != null) {
			try {
				// A leading sign is accepted, but whitespace or an out-of-range value falls back
				// to def.
				ret = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				// Nothing to do
			}
		}
		return ret;
	}
	
	/**
	 * Make a decimal representation of a number.
	 */
	static String makeInt(int val){		
		return Integer.toString(val);	
	}

	/**
	* parse a Time value from a string. Returns null if unparsable
	*/
	static Date parseTime(String val) {
		Date ret = null;
		if (val != null) {
			// Long.MIN_VALUE marks a failed parse, so the literal text of that value is also
			// treated as unparsable and yields null.
			long dt = parseLong(val, Long.MIN_VALUE);
			if (dt != Long.MIN_VALUE) {
				// Values are whole seconds since the epoch, so "90" becomes 90000 ms. Inputs
				// beyond about 9.2e15 seconds overflow the multiplication and wrap silently.
				ret = new Date(dt * 1000);
			}
		}
		return ret;
	}

	/**
	* format a Date value to a string value. Returns null if val is null.
	*/
	static String makeTime(Date val) {
		String ret = null;
		if (val != null) {
			long dt = val.getTime();
			// Integer division drops milliseconds and truncates toward zero, e.g. -1500 ms becomes
			// "-1". A round trip through makeTime and parseTime therefore loses sub-second
			// precision, which is why dates are compared with a tolerance.
			dt /= 1000;
			ret = Long.toString(dt);
		}
		return ret;
	}

	/**
	* Decodes a hex encoded string into a string using the helper encoding. Returns
	* null if unparsable.
	*/
	static String parseHexString(String val) {
		String ret = null;
		byte[] rby = parseHexBytes(val);
		if (rby != null) {
			try {
				ret = new String(rby, encoding());
			} catch (UnsupportedEncodingException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	* Convert a string to it's hex-encoded represenation.
	*/
	static String makeHexString( String val, boolean isUpper ) {
		byte[] rby = null;
		try {
			// A null val throws NullPointerException here.
			rby = val.getBytes(encoding());
		} catch (UnsupportedEncodingException e) {
			rby = null;
		}
		String ret = null;
		if (rby != null) {
			ret = makeHexBytes(rby, isUpper);
		}
		return ret;
	}

	/**
	* Convert a hex string representation of hexidecimal values into their byte data.
	* Data with unrecognized characters or of odd length returns null.
	*/
	static byte[] parseHexBytes(String val) {
		byte[] ret = null;
		if (val != null && ((val.length() % 2) == 0)) {
			int len = val.length() / 2;
			ret = new byte[len];
			for (int i = 0; i < len; i++) {
				char d1 = val.charAt(i * 2);
				char d2 = val.charAt((i * 2) + 1);
				// Character.digit accepts hex letters in either case and returns -1 for anything
				// else. An empty string gives an empty array, not null.
				int h1 = Character.digit(d1, 16);
				int h2 = Character.digit(d2, 16);
				int by = 0;
				if (h1 < 0 || h2 < 0) {
					// Invalid data causes the entire parse to fail
					ret = null;
					break;
				}
				by = (h1 * 16) + h2;
				ret[i] = (byte) by;
			}
		}
		return ret;
	}

	/**
	* Render a block of data as a series of hexidecimal digits.
	* Returns null if the data is null
	*/
	static String makeHexBytes( byte[] val, boolean isUpper ) {
		String ret = null;

		if ( val != null ){
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < val.length; i++) {
				// Masking turns signed bytes into 0..255 so the division yields two digits, e.g.
				// -1 becomes "ff". Character.forDigit gives lowercase.
				int by = val[i] & 0xff;
				char d1 = Character.forDigit(by / 16, 16);
				char d2 = Character.forDigit(by % 16, 16);
				if ( isUpper ) {
					d1 = Character.toUpperCase(d1);
					d2 = Character.toUpperCase(d2);
				}
				sb.append(d1);
				sb.append(d2);
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	* Replace non-printable/invalid characters with escape sequences.
	*/
	static String makeSafeString(String val) {
		String ret = null;

		if ( val != null ) {
			StringBuffer sb = new StringBuffer();

			// Iterate over the string, grabbing character-by-character and appending modified data
			// to the string buffer
			for (int i = 0; i < val.length(); i++) {
				// Works per UTF-16 char, so a surrogate pair becomes two escapes. Backslash is
				// escaped too, so every escape in the output is unambiguous.
				int ch = val.charAt(i) & 0xffff;
				switch ( ch ) {
					case '\t': // Tab
						sb.append("\\t");
						break;

					case '\f': // Formfeed
						sb.append("\\f");
						break;

					case '\n': // Newline
						sb.append("\\n");
						break;

					case '\r': // Carriage return
						sb.append("\\r");
						break;

					case '\\': // Backslash
						sb.append("\\\\");
						break;

					default:
						if ( ch >= 0x20 && ch <= 0x7e ) {
							sb.append((char)ch);

						} else {
							sb.append("\\u");
							sb.append(Character.forDigit(ch / 0x1000, 16));
							sb.append(Character.forDigit((ch / 0x100) % 16, 16));
							sb.append(Character.forDigit((ch / 0x10) % 16, 16));
							sb.append(Character.forDigit((ch) % 16, 16));
						}
						break;
				}
			}

			ret = sb.toString();
		}

		return ret;
	}

	//
	// Equality utility functions
	//

	/**
	* Return true if two byte arrays have equal length and content. If either is null, both must be null.
	*/
	static boolean equals(byte[] o1, byte[] o2) {
		boolean ret;
		if (o1 != null && o2 != null) {
			if (o1.length == o2.length) {
				ret = true;
				for (int i = 0; i < o1.length; i++) {
					if (o1[i] != o2[i]) {
						ret = false;
						break;
					}
				}
			} else {
				ret = false;
			}
		} else {
			ret = (o1 == o2);
		}
		return ret;
	}

	/**
	* Return true if two dates are reasonably equal.  Dates with nulls are only equal if they are
	* both null (using reference equality).
	*/
	static boolean equals(Date o1, Date o2, long tolerance) {
		// The tolerance is in milliseconds and inclusive; a negative tolerance makes any two
		// non-null dates unequal.
		return (o1 == null ? o2 == null : o2 != null && Math.abs(o1.getTime() - o2.getTime()) <= tolerance );
	}

	/**
	* Return true if two objects are both null or are equal using standard equals(Object) function.
	*/
	static boolean equals(String o1, String o2) {
		return (o1 == null ? o2 == null : o1.equals(o2));
	}

	//
	// Hashcode utility functions
	//

	/**
	* Compute a hash code for a byte array.
	*/
	static int hashCode(byte[] o1) {
		int ret;
		if (o1 == null) {
			ret = 0;
		} else {
			ret = 1;
			for (int i = 0; i < o1.length; i ++) {
				// Bytes are added as signed values and the sum may wrap. Equal arrays always hash
				// equally; null gives 0 and an empty array gives 1.
				ret = (ret * 17) + o1[i];
			}
		}
		return ret;
	}

	/**
	* Compute a hash code for a Date. Calls standard Date.hashCode() or "0" if null
	*/
	static int hashCode(Date o1) {
		return (o1 == null ? 0 : o1.hashCode());
	}

	/**
	* Compute a hash code for a String. Calls standard String.hashCode() or "0" if null
	*/
	static int hashCode(String o1) {
		return (o1 == null ? 0 : o1.hashCode());
	}
}
