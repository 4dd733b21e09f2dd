/*
 * Formats and parses plain numbers. Integer, Short and Long values go through the locale's integer
 * format, and every other Number goes through a UserDecimalFormat set up with fixed and scientific
 * patterns. Parsing accepts a string only when the number fills all of it.
 */
package plugin.eformat.number;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserDecimalFormat;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

public class NUMBER extends EncodingFormatter {

	/**
	 * Used both for formatting non-integer values and for all parsing. Once setNumFormat replaces
	 * it, the constructor's patterns no longer apply to either.
	 */
	private NumberFormat numFormat = new UserDecimalFormat();
	private NumberFormat intFormat = NumberFormat.getIntegerInstance();
	
	public NUMBER() {
		((UserDecimalFormat) this.numFormat).setFixedBigPattern("#####0.0000#", true);
		((UserDecimalFormat) this.numFormat).setFixedSmallPattern("0.0000#", true);
		((UserDecimalFormat) this.numFormat).setScientificPattern("0.0####E00", true);
	}
	
	public void setNumFormat(NumberFormat numFormatIn) {
		this.numFormat = numFormatIn;
	}
	
	public NumberFormat getNumFormat() {
		return this.numFormat;
	}
	
	public String getDescription() {
		return "Number Formatter";
	}

	public ArrayList<String> getConfigNames() {
		return null;
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return null;
	}

	public void setConfigs(ArrayList<Object> configs) throws Exception { /* ignore */ }

	public ArrayList<Object> getConfigs() {
		return null;
	}

	public String format(Object encodedVal) {
		if (!(encodedVal instanceof Number))
			return null;
		// Only these three types take the integer branch; a Byte or BigInteger goes to numFormat
		// through doubleValue. The integer format keeps the locale's grouping, while numFormat
		// uses its own patterns.
		if ( (encodedVal instanceof Integer) || (encodedVal instanceof Short) || (encodedVal instanceof Long) ) {
			try {
				return this.intFormat.format(encodedVal);
			} catch (Throwable e) {
				return null;
			}
		}
		else {
			try {
				return this.numFormat.format(((Number) encodedVal).doubleValue());
			} catch (Throwable e) {
				return null;
			}
		}
	}

	public Object parse(String encodedStrg) {
		try {
			ParsePosition ppos
			  = new ParsePosition(0);
			// Parsing stops at the first character it cannot use. For example, "2.5kg" leaves "kg"
			// unread, so the result is null.
			Object num = numFormat.parse(encodedStrg, ppos);
			// index has to reach the end of the string, or what's left is blanks
			if ( (ppos.getIndex() == encodedStrg.length()) 
					||
				 (encodedStrg.substring(ppos.getIndex(), encodedStrg.length()).trim().equals("")) 
				)
				return num;
		} catch (Throwable e) {
			return null;
		}
		return null;
	}
	
}
