package plugin.reader.jdbc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * CHMOS rows of the tests in the CHM repository of the Oracle stand-in: a sample of a host at a
 * time, with the rows of every table that the OS_Signals query joins
 */
public class ChmData {

	public static final String URL = "jdbc:oracle:thin:@//localhost:1521/chm";

	/** Creates the CHMOS tables */
	public static void create() throws Exception {
		String schema;
		try (InputStream in = ChmData.class.getResourceAsStream("/oracle/jdbc/chm-schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
			for (String sql : schema.split(";")) {
				if (!sql.trim().isEmpty()) st.execute(sql);
			}
		}
	}

	/**
	 * A sample: numCpus cpus, physMemFree + memCache of totalMem free, a public NIC, a disk, the
	 * file systems and ocssd using cssdCpu percent
	 */
	public static void sample(String host, String time, int numCpus, double physMemFree, double memCache,
			double totalMem, double cssdCpu) throws Exception {
		Timestamp t = Timestamp.valueOf(time);
		try (Connection con = DriverManager.getConnection(URL)) {
			insert(con, "CHMOS_SYSTEM_DATA(HOSTNAME,SAMPLETIME,NUM_CPUS,CPUQUEUELEN,NUM_PROCSONCPU,PHYSMEMFREE,MEMCACHE,TOTALMEM)",
				host, t, numCpus, 1, 2, physMemFree, memCache, totalMem);
			insert(con, "CHMOS_DEVICE_DATA(HOSTNAME,SAMPLETIME,DISK_TYPE,UTILIZATION)", host, t, 0x42, 10);
			insert(con, "CHMOS_NIC_DATA(HOSTNAME,SAMPLETIME,NETWORK_TYPE,EFFECTIVE_BANDWIDTH,MAX_THROUGHPUT)", host, t, 0, 100, 1000);
			insert(con, "CHMOS_FILESYSTEM_DATA(HOSTNAME,SAMPLETIME,TAG,MOUNT_POINT,TOTAL_SPACE)", host, t, "ORACLE_HOME", "/", 500);
			insert(con, "CHMOS_PROCESS_DATA(HOSTNAME,SAMPLETIME,PROCESS_NAME,CPUTIME_PERCENT)", host, t, "ocssd.bin", cssdCpu);
		}
	}

	private static void insert(Connection con, String table, Object... vals) throws Exception {
		try (PreparedStatement st = con.prepareStatement("INSERT INTO CHM." + table + " VALUES (?" + ",?".repeat(vals.length - 1) + ")")) {
			for (int i = 0; i < vals.length; i++) st.setObject(i + 1, vals[i]);
			st.executeUpdate();
		}
	}
}
