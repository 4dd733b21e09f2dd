// Stand-in for oracle.jdbc.OracleCallableStatement of the Oracle JDBC driver: the stand-in driver
// (OracleDriver) hands on to H2 and runs an anonymous PL/SQL block as its statements (PlsqlBlock).
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * A callable statement that binds the Oracle value types.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
