package com.obvavik.hl7bridge;

import java.util.Calendar;

/**
 * A point in time, formatted for log lines, HL7 timestamps and file names.
 */
public class DateTime {

	private static final String TODAY = "today"; //$NON-NLS-1$

	private Calendar calendar;

	/**
	 * The current date and time.
	 */
	public DateTime() {
		calendar = Calendar.getInstance();
	}

	/**
	 * Only "today" is understood, meaning the current date and time. Any other value
	 * throws IllegalArgumentException.
	 */
	public DateTime(String when) {
		this();
		if (when == null || !when.equals(TODAY)) {
			throw new IllegalArgumentException("Unrecognized date '" + when + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Replaces each letter of the format: Y four-digit year, M month, D day, H hour 00-23, T
	 * minute, S second, each of two digits. Every other character is copied, so "YMD-HTS" gives
	 * "20261217-093005".
	 */
	public String toString(String format) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == 'Y') {
				sb.append(pad(calendar.get(Calendar.YEAR), 4));
			} else if (c == 'M') {
				sb.append(pad(calendar.get(Calendar.MONTH) + 1, 2));
			} else if (c == 'D') {
				sb.append(pad(calendar.get(Calendar.DAY_OF_MONTH), 2));
			} else if (c == 'H') {
				sb.append(pad(calendar.get(Calendar.HOUR_OF_DAY), 2));
			} else if (c == 'T') {
				sb.append(pad(calendar.get(Calendar.MINUTE), 2));
			} else if (c == 'S') {
				sb.append(pad(calendar.get(Calendar.SECOND), 2));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The stamp at the head of each log line, such as "2026-12-17 09:30:05".
	 */
	public String toString() {
		return toString("Y-M-D H:T:S"); //$NON-NLS-1$
	}

	private static String pad(int value, int digits) {
		String s = "0000" + value; //$NON-NLS-1$
		return s.substring(s.length() - digits);
	}

}
