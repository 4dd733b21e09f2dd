// Stand-in for oracle.sql.TIMESTAMP of the Oracle JDBC driver: holds a java.sql.Timestamp, which
// the stand-in driver (oracle.jdbc.OracleDriver) binds and reads through H2.
package oracle.sql;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A SQL TIMESTAMP value without time zone.
 */
public class TIMESTAMP {

	private final Timestamp value;

	public TIMESTAMP(Timestamp ts) {
		value = copy(ts);
	}

	public Timestamp timestampValue() throws SQLException {
		return copy(value);
	}

	private static Timestamp copy(Timestamp ts) {
		Timestamp c = new Timestamp(ts.getTime());
		c.setNanos(ts.getNanos());
		return c;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
