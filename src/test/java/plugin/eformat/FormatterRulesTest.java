/*
 * These tests check the time and number formatter plug-ins, mostly one class per test. They cover
 * how each class turns GMT milliseconds into text and back with format and parse, and into its own
 * numeric scale with fromGMT and toGMT. Most tests use the fixed instant T and compare exact
 * strings, so the expected texts also pin down rounding and unit suffixes. The locale test changes
 * the default locale and restores it in a finally block, so later tests are not affected.
 */
package plugin.eformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import plugin.eformat.gmt_date.GMT_DATE;
import plugin.eformat.gmt_hr.GMT_HR;
import plugin.eformat.gmt_msql.GMT_MSQL;
import plugin.eformat.gmt_xlt.GMT_XLT;
import plugin.eformat.indexed.INDEXED;
import plugin.eformat.msql.MSQL;
import plugin.eformat.number.NUMBER;
import plugin.eformat.xlt.XLT;

/**
 * The rules the formatter plug-ins rest on
 */
class FormatterRulesTest {

	/** 2024-01-05 10:30:00 GMT */
	private static final long T = 1704450600000L;

	@Test
	void gmtUnitFormatterCountsUnitsOfItsScale() {
		GMT_HR hr = new GMT_HR();
		// 5400000 ms is 1.5 hours. 1 ms prints as 0.0000003 hr, which is 1.08 ms, and parse brings
		// that back to 1, so the round trip holds.
		assertEquals("1.5 hr", hr.format(5400000L));
		assertEquals("0.0000003 hr", hr.format(1L));
		assertEquals(1L, hr.parse(hr.format(1L)));
		assertEquals(5400000L, hr.parse("1.5 hr"));
		// The unit suffix is optional on parse, but a word in place of the number gives null.
		assertEquals(5400000L, hr.parse("1.5"));
		assertNull(hr.parse("one hr"));
		assertEquals(5400000L, hr.toGMT(1.5));
		assertEquals(1.5, hr.fromGMT(5400000L));
		// toGMT takes only a number, and a String gives null.
		assertNull(hr.toGMT("1.5"));
	}

	@Test
	void gmtDateReadsItsPatternAndTruncatesNumbers() throws Exception {
		GMT_DATE date = new GMT_DATE();
		assertEquals(T, date.parse("2024-01-05 10:30:00"));
		assertEquals("2024-01-05 10:30:00", date.format(T));
		// Text that does not match the date pattern but is a number comes back as a Double. toGMT
		// then drops the fraction, so 1.9 becomes 1.
		assertEquals(1.9, date.parse("1.9"));
		assertEquals(1L, date.toGMT(1.9));
		assertNull(date.toGMT("1.9"));
		assertEquals(1000L, date.getTimeScale());
		// The second config is the unit: hr sets the scale to 3600000 ms, up from 1000 for the
		// default.
		date.setConfigs(new ArrayList<Object>(Arrays.asList("dd.MM.yyyy HH:mm", "hr")));
		assertEquals(3600000L, date.getTimeScale());
		assertEquals("hr", date.getTimeUnit());
		assertEquals(T, date.parse("05.01.2024 10:30"));
		// month is refused as a unit and yyyy-qq is refused as a pattern; both calls throw.
		assertThrows(Exception.class, () -> date.setConfigs(new ArrayList<Object>(Arrays.asList("yyyy", "month"))));
		assertThrows(Exception.class, () -> date.setConfigs(new ArrayList<Object>(Arrays.asList("yyyy-qq", "sec"))));
	}

	@Test
	void gmtXltWritesSpreadsheetDaysAndNeedsTheUnit() {
		GMT_XLT xlt = new GMT_XLT();
		// Time 0 gives 25569 days. T is 19727 days and 10.5 hours later, and 10.5/24 = 0.4375.
		assertEquals("25569 day", xlt.format(0L));
		assertEquals("45296.4375 day", xlt.format(T));
		assertEquals(T, xlt.parse("45296.4375 day"));
		// Text after the unit, such as a weekday in brackets, is ignored, but without the day unit
		// parse gives null.
		assertEquals(T, xlt.parse("45296.4375 day (Fri)"));
		assertNull(xlt.parse("45296.4375"));
		assertEquals(T, xlt.toGMT(45296.4375));
		assertEquals(45296.4375, xlt.fromGMT(T));
	}

	@Test
	void gmtMsqlWritesMsSqlDays() {
		GMT_MSQL msql = new GMT_MSQL();
		// The day numbers here run 2 below those of GMT_XLT: 45294.4375 against 45296.4375, and
		// day 25567 is time 0.
		assertEquals("45294.4375 day", msql.format(T));
		assertEquals(T, msql.parse("45294.4375 day"));
		assertEquals(0L, msql.toGMT(25567));
	}

	@Test
	void gmtDayFormattersReadBackWhatTheyWriteInACommaLocale() {
		Locale locale = Locale.getDefault();
		// Even with a decimal-comma locale the output keeps a point, and parse reads it back.
		Locale.setDefault(Locale.GERMANY);
		try {
			GMT_XLT xlt = new GMT_XLT();
			GMT_MSQL msql = new GMT_MSQL();
			assertEquals("45296.4375 day", xlt.format(T));
			assertEquals(T, xlt.parse(xlt.format(T)));
			assertEquals(T, msql.parse(msql.format(T)));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void xltAndMsqlTakeOnlyParsedDoubles() {
		XLT xlt = new XLT();
		MSQL msql = new MSQL();
		assertEquals(T, xlt.toGMT(xlt.parse("45296.4375")));
		assertEquals(T, msql.toGMT(msql.parse("45294.4375")));
		// An int is refused by toGMT here; only the Double that parse returns is taken.
		assertNull(xlt.toGMT(45296));
		assertNull(msql.toGMT(45294));
		assertEquals(45294.4375, msql.fromGMT(T));
		assertEquals("45294.4375", msql.format(msql.fromGMT(T)));
	}

	@Test
	void indexedCountsRowsAsSeconds() {
		INDEXED indexed = new INDEXED();
		// Each index counts as one second, so 5 becomes 5000 ms and is written as 5 INDEXED.
		assertEquals(5000L, indexed.toGMT(5));
		assertEquals("5 INDEXED", indexed.format(5000L));
		assertEquals(5000L, indexed.parse("5 INDEXED"));
	}

	@Test
	void numberFormatsIntegersAndDecimals() {
		NUMBER number = new NUMBER();
		char g = DecimalFormatSymbols.getInstance().getGroupingSeparator();
		// Whole numbers use the current locale's grouping separator, so the expected text is built
		// from that separator.
		assertEquals("1" + g + "234" + g + "567", number.format(1234567L));
		assertEquals("1234.5000", number.format(1234.5));
		// 1234.5 gets four decimals and 0.00012345 is cut to 0.00012. 1.5e-7 and -1.2345678e10
		// switch to exponent form with at most six significant digits.
		assertEquals("0.00012", number.format(0.00012345));
		assertEquals("1.5E-07", number.format(1.5e-7));
		assertEquals("-1.23457E10", number.format(-1.2345678e10));
		// A String is not a number to format, so the result is null.
		assertNull(number.format("1"));
	}

	@Test
	void numberParsesOnlyAWholeNumber() {
		NUMBER number = new NUMBER();
		// Trailing spaces are allowed, but any other text after the number, or in place of it,
		// gives null.
		assertEquals(2.5, number.parse("2.5  "));
		assertEquals(-1.5e-7, number.parse(number.format(-1.5e-7)));
		assertEquals(1234.5, number.parse("1234.5000"));
		assertNull(number.parse("2.5kg"));
		assertNull(number.parse("kg"));
	}
}
