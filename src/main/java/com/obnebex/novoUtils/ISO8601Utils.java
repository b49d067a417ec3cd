package com.obnebex.novoUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Reads an ISO-8601 date-time such as 2024-05-01T13:45:30.250+08:00, 2024-05-01T05:45:30Z or
 * 20240501 (extended or basic form, optional seconds and fraction, zone Z or +hh[:mm]; no zone
 * means local time).
 */
public class ISO8601Utils {

	/** Parses from pos, moves pos past the date-time and throws ParseException on bad input. */
	public static Date parse(String date, ParsePosition pos) throws ParseException {
		int start = pos.getIndex();
		try {
			int[] i = { start };
			int year = digits(date, i, 4);
			boolean extended = skip(date, i, '-');
			int month = digits(date, i, 2);
			if (extended && !skip(date, i, '-'))
				throw new ParseException("'-' expected", i[0]);
			int day = digits(date, i, 2);
			int hour = 0, minute = 0, second = 0, millis = 0;
			TimeZone zone = TimeZone.getDefault();
			if (skip(date, i, 'T') || skip(date, i, 't')) {
				hour = digits(date, i, 2);
				boolean colon = skip(date, i, ':');
				minute = digits(date, i, 2);
				if (skip(date, i, ':') || (!colon && i[0] < date.length() && Character.isDigit(date.charAt(i[0])))) {
					second = digits(date, i, 2);
					if (skip(date, i, '.') || skip(date, i, ',')) {
						int from = i[0];
						while (i[0] < date.length() && Character.isDigit(date.charAt(i[0])))
							i[0]++;
						if (i[0] == from)
							throw new ParseException("fraction expected", from);
						String fraction = (date.substring(from, i[0]) + "00").substring(0, 3);
						millis = Integer.parseInt(fraction);
					}
				}
				if (skip(date, i, 'Z') || skip(date, i, 'z')) {
					zone = TimeZone.getTimeZone("UTC");
				} else if (i[0] < date.length() && (date.charAt(i[0]) == '+' || date.charAt(i[0]) == '-')) {
					int sign = date.charAt(i[0]++) == '-' ? -1 : 1;
					int offHours = digits(date, i, 2);
					int offMinutes = 0;
					if (skip(date, i, ':') || (i[0] < date.length() && Character.isDigit(date.charAt(i[0]))))
						offMinutes = digits(date, i, 2);
					if (offHours > 23 || offMinutes > 59)
						throw new ParseException("bad zone offset", i[0]);
					zone = TimeZone.getTimeZone("UTC");
					zone.setRawOffset(sign * (offHours * 60 + offMinutes) * 60000);
				}
			}
			Calendar calendar = new GregorianCalendar(zone);
			calendar.setLenient(false);
			calendar.clear();
			calendar.set(year, month - 1, day, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, millis);
			Date result = calendar.getTime();
			pos.setIndex(i[0]);
			return result;
		} catch (ParseException e) {
			pos.setErrorIndex(e.getErrorOffset());
			throw new ParseException("Not an ISO-8601 date: \"" + date + "\"", e.getErrorOffset());
		} catch (RuntimeException e) {
			pos.setErrorIndex(start);
			throw new ParseException("Not an ISO-8601 date: \"" + date + "\" (" + e.getMessage() + ")", start);
		}
	}

	private static boolean skip(String s, int[] i, char c) {
		if (i[0] < s.length() && s.charAt(i[0]) == c) {
			i[0]++;
			return true;
		}
		return false;
	}

	private static int digits(String s, int[] i, int count) throws ParseException {
		int value = 0;
		for (int n = 0; n < count; n++, i[0]++) {
			if (i[0] >= s.length() || !Character.isDigit(s.charAt(i[0])))
				throw new ParseException("digit expected", i[0]);
			value = value * 10 + (s.charAt(i[0]) - '0');
		}
		return value;
	}
}
