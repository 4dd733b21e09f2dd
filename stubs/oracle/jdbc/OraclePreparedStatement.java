// Stand-in for oracle.jdbc.OraclePreparedStatement of the Oracle JDBC driver: the stand-in driver
// (OracleDriver) hands on to H2 and binds NUMBER as a BigDecimal, TIMESTAMP as a Timestamp.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * A prepared statement that binds the Oracle value types.
 */
public interface OraclePreparedStatement extends PreparedStatement {

	void setNUMBER(int parameterIndex, NUMBER x) throws SQLException;

	void setTIMESTAMP(int parameterIndex, TIMESTAMP x) throws SQLException;
}
