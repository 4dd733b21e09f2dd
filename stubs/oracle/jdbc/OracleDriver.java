// Stand-in for the Oracle JDBC driver and the Oracle server: accepts jdbc:oracle: URLs and hands
// on to H2 in Oracle mode, one H2 file database per service name in the folder named by the system
// property oracle.standin.dir (default: the system temp folder). Host and port are ignored; nothing
// listens on them. Registered through META-INF/services/java.sql.Driver.
package oracle.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts jdbc:oracle:thin:@//host:port/service, jdbc:oracle:thin:@host:port/service and
 * jdbc:oracle:thin:@host:port:sid. The user and password are not checked: every connection opens
 * the H2 database of its service as the H2 user "sa".
 */
public class OracleDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle:";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String dir = System.getProperty("oracle.standin.dir", System.getProperty("java.io.tmpdir"));
		String h2Url = "jdbc:h2:file:" + new File(dir, serviceName(url)).getAbsolutePath()
				+ ";MODE=Oracle;NON_KEYWORDS=VALUE";
		Properties h2Info = new Properties();
		h2Info.setProperty("user", "sa");
		h2Info.setProperty("password", "");
		return Forward.connection(org.h2.Driver.load().connect(h2Url, h2Info));
	}

	/**
	 * The service name (after the last '/') or else the SID (after the last ':') of the address
	 * that follows '@', in lower case as Oracle does not tell the cases apart.
	 */
	static String serviceName(String url) throws SQLException {
		int at = url.indexOf('@');
		String address = at < 0 ? "" : url.substring(at + 1);
		int q = address.indexOf('?');
		if (q >= 0) {
			address = address.substring(0, q);
		}
		if (address.startsWith("//")) {
			address = address.substring(2);
		}
		int slash = address.lastIndexOf('/');
		String name = slash >= 0 ? address.substring(slash + 1) : address.substring(address.lastIndexOf(':') + 1);
		if (!name.matches("[A-Za-z0-9_$#.-]+") || name.startsWith(".")) {
			throw new SQLException("No service name or SID in " + url, "08001");
		}
		return name.toLowerCase(Locale.ROOT);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
