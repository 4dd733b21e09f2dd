package com.solralia.core;

/**
 * Conversions between GMT milliseconds since 1970-01-01 and fractional day counts<br/>
 * XLT: spreadsheet serial days, day 0 = 1899-12-30. MSQL: MS-SQL days, day 0 = 1900-01-01.
 */
public class GMTToolkit {

	private static final double MS_PER_DAY = 86400000.0;

	/** XLT day of 1970-01-01 */
	private static final double XLT_EPOCH = 25569.0;

	/** MSQL day of 1970-01-01 */
	private static final double MSQL_EPOCH = 25567.0;

	public static Double toXLT(Long gmtTimeVal) {
		return XLT_EPOCH + gmtTimeVal / MS_PER_DAY;
	}

	/**
	 * Rounded to the nearest millisecond
	 */
	public static Long fromXLT(Double xltTimeVal) {
		return Math.round((xltTimeVal - XLT_EPOCH) * MS_PER_DAY);
	}

	public static Double toMSQL(Long gmtTimeVal) {
		return MSQL_EPOCH + gmtTimeVal / MS_PER_DAY;
	}

	/**
	 * Rounded to the nearest millisecond
	 */
	public static Long fromMSQL(Double msqlTimeVal) {
		return Math.round((msqlTimeVal - MSQL_EPOCH) * MS_PER_DAY);
	}
}
