// Stand-in for oracle.sql.NUMBER of the Oracle JDBC driver: holds the number as a BigDecimal,
// which the stand-in driver (oracle.jdbc.OracleDriver) binds and reads through H2.
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * An exact SQL NUMBER value.
 */
public class NUMBER {

	private final BigDecimal value;

	public NUMBER(long val) {
		value = BigDecimal.valueOf(val);
	}

	public NUMBER(int val) {
		value = BigDecimal.valueOf(val);
	}

	/**
	 * The float is widened to double first, so 0.1f becomes 0.10000000149011612.
	 */
	public NUMBER(float val) {
		value = BigDecimal.valueOf(val);
	}

	/**
	 * NaN and the infinities have no NUMBER value.
	 */
	public NUMBER(double val) throws SQLException {
		if (Double.isNaN(val) || Double.isInfinite(val)) {
			throw new SQLException("No NUMBER value for " + val);
		}
		value = BigDecimal.valueOf(val);
	}

	/**
	 * Takes any java.lang.Number or a numeric string.
	 */
	public NUMBER(Object val) throws SQLException {
		if (val instanceof BigDecimal) {
			value = (BigDecimal) val;
		} else if (val instanceof BigInteger) {
			value = new BigDecimal((BigInteger) val);
		} else if (val instanceof Double || val instanceof Float) {
			value = new NUMBER(((Number) val).doubleValue()).value;
		} else if (val instanceof Number) {
			value = BigDecimal.valueOf(((Number) val).longValue());
		} else if (val instanceof String) {
			try {
				value = new BigDecimal(((String) val).trim());
			} catch (NumberFormatException e) {
				throw new SQLException("Not a number: " + val, e);
			}
		} else {
			throw new SQLException("No NUMBER value for " + val);
		}
	}

	public BigDecimal bigDecimalValue() {
		return value;
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	/**
	 * Drops any fraction.
	 */
	public int intValue() throws SQLException {
		return value.intValue();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
