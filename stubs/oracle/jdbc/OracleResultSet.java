// Stand-in for oracle.jdbc.OracleResultSet of the Oracle JDBC driver: the stand-in driver
// (OracleDriver) hands on to H2 and reads NUMBER from a BigDecimal, TIMESTAMP from a Timestamp.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * A result set that reads the Oracle value types. Both getters return null for SQL NULL.
 */
public interface OracleResultSet extends ResultSet {

	NUMBER getNUMBER(int columnIndex) throws SQLException;

	TIMESTAMP getTIMESTAMP(int columnIndex) throws SQLException;
}
