package com.solralia.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Number format that picks one of three patterns by magnitude<br/>
 * Fixed-big for 0 and magnitudes in [1, 1e6), fixed-small for [1e-4, 1), scientific otherwise.
 * When the chosen pattern is not used, the next used one (big, small, scientific, big, ...) is
 * taken; with none, Java's Double.toString. NaN and infinities print as Java does. Symbols are
 * those of Locale.ROOT, so the decimal point is '.' and there is no grouping. The settings of
 * NumberFormat itself (fraction digits, grouping, ...) are not used.
 */
public class UserDecimalFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	private static final int BIG = 0, SMALL = 1, SCIENTIFIC = 2;

	private final DecimalFormat[] patterns = new DecimalFormat[3];
	private final boolean[] used = new boolean[3];

	public UserDecimalFormat() {
	}

	/**
	 * @param used whether the pattern is used
	 */
	public void setFixedBigPattern(String pattern, boolean used) {
		setPattern(BIG, pattern, used);
	}

	public void setFixedSmallPattern(String pattern, boolean used) {
		setPattern(SMALL, pattern, used);
	}

	public void setScientificPattern(String pattern, boolean used) {
		setPattern(SCIENTIFIC, pattern, used);
	}

	private void setPattern(int kind, String pattern, boolean isUsed) {
		patterns[kind] = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		used[kind] = isUsed;
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		if (Double.isNaN(number) || Double.isInfinite(number))
			return toAppendTo.append(number);
		double mag = Math.abs(number);
		int kind = (mag == 0 || (mag >= 1 && mag < 1e6)) ? BIG : (mag >= 1e-4 && mag < 1) ? SMALL : SCIENTIFIC;
		for (int i = 0; i < 3; i++) {
			int k = (kind + i) % 3;
			if (used[k])
				return patterns[k].format(number, toAppendTo, pos);
		}
		return toAppendTo.append(number);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return format((double) number, toAppendTo, pos);
	}

	/**
	 * Reads a number in fixed or E-notation (or NaN, Infinity) after any blanks, and moves the
	 * position just past it.
	 * @return a Double, null when there is no number (the error index is then set)
	 */
	@Override
	public Number parse(String source, ParsePosition pos) {
		int i = pos.getIndex();
		int n = source.length();
		while (i < n && Character.isWhitespace(source.charAt(i)))
			i++;
		int start = i;
		if (source.startsWith("NaN", i)) {
			pos.setIndex(i + 3);
			return Double.NaN;
		}
		if (i < n && source.charAt(i) == '-')
			i++;
		if (source.startsWith("Infinity", i)) {
			pos.setIndex(i + 8);
			return (i > start) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		}
		int digits = 0;
		for (; i < n && isDigit(source.charAt(i)); i++)
			digits++;
		if (i < n && source.charAt(i) == '.')
			for (i++; i < n && isDigit(source.charAt(i)); i++)
				digits++;
		if (digits == 0) {
			pos.setErrorIndex(start);
			return null;
		}
		// the exponent counts only when digits follow it
		if (i < n && (source.charAt(i) == 'E' || source.charAt(i) == 'e')) {
			int j = i + 1;
			if (j < n && (source.charAt(j) == '-' || source.charAt(j) == '+'))
				j++;
			int k = j;
			while (k < n && isDigit(source.charAt(k)))
				k++;
			if (k > j)
				i = k;
		}
		pos.setIndex(i);
		return Double.valueOf(source.substring(start, i));
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
