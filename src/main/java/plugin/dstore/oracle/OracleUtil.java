package plugin.dstore.oracle;

import com.solralia.core.datastore.DStoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The one connection of the Oracle data store, opened on first use with auto-commit off<br/>
 */
public class OracleUtil {

	private final String url;
	private Connection connection;

	public OracleUtil(String urlIn) {
		url = urlIn;
	}

	public synchronized Connection connect() throws DStoreException {
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection(url);
				connection.setAutoCommit(false);
			}
			return connection;
		} catch (SQLException e) {
			throw new DStoreException(this, "Unable to connect to " + url, e);
		}
	}

	/**
	 * Commits and closes the connection, if open
	 */
	public synchronized void close() throws SQLException {
		if (connection != null && !connection.isClosed()) {
			connection.commit();
			connection.close();
		}
	}
}
