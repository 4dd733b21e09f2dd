/*
 * Runs two online readers on CSV files named by system properties. It checks the printed samples
 * and, for the second reader, the rows written to the database tables.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineRunTest {

	@TempDir
	Path tmp;

	@Test
	void crfmiReaderPrintsTheSamplesOfTheHost() throws Exception {
		ProjectRun project = new ProjectRun(tmp)
			.file("os.csv", "tstamp,cpu,free,num_cpus,num_pcpus,physmem_available", "1700000000,12.5,800,8,4,1600",
				"1700000005,13.5,790,8,4,1600", "1700000010,,780,8,4,1600")
			.file("p.properties", ProjectRun.DB, "name = os", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"reader = plugin.reader.crfmi_online.CRFMI_ONLINE", "reader.configs = node1,5,201,-1.0",
				"reader.samples = 3");
		// The property holds the path of os.csv, and the test expects its three rows to be printed
		// in order.
		System.setProperty("crfmi.samples", tmp.resolve("os.csv").toString());
		String out = project.run(0, "p.properties");
		assertTrue(out.contains("1700000000 sec  cpu=12.5000  free=800.0000"), out);
		assertTrue(out.contains("1700000005 sec  cpu=13.5000  free=790.0000"), out);
		// The empty cpu cell of the third row prints -1.0, the value that ends reader.configs.
		assertTrue(out.contains("1700000010 sec  cpu=-1.0000  free=780.0000"), out);
		assertTrue(out.contains("3 points stored"), out);
	}

	@Test
	void smrReaderGivesPerSecondRatesAndTopPdbsThatReachTheDetailTables() throws Exception {
		// PDB SALES uses 30 CPU seconds per second, HR 10, the instance 60 (at least their sum)
		ProjectRun project = new ProjectRun(tmp)
			.file("db.csv", "waits,stat.1,stat.6,pdb.3.SALES.1,pdb.3.SALES.6,pdb.4.HR.1,pdb.4.HR.6",
				"0.1,1200,2147483648,400,536870912,300,268435456", "0.2,1260,2147483648,430,536870912,310,268435456",
				"0.3,1320,2147483648,460,536870912,320,268435456")
			.file("p.properties", ProjectRun.DB, "name = db", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"reader = plugin.reader.smr_online.SMR_ONLINE", "reader.configs = node1,db1,orcl,1,202,-1.0",
				"reader.samples = 3");
		System.setProperty("clsch.samples", tmp.resolve("db.csv").toString());
		String out = project.run(0, "p.properties");
		// The three raw waits values give a min of 0.1 and a max of 0.3.
		assertTrue(out.contains("waits: n=3 min=0.1 max=0.3"), out);
		List<String> rows = query("SELECT CON_ID, PDB_NAME, SIGNAL_ID, VALUE FROM CHA_CAUSE_SIGNAL_TBL ORDER BY TIMESTAMP, SIGNAL_ID, VALUE");
		// Twelve rows are expected. In the first six, signal 1 holds the differences 60, 30 and 10
		// between the first two samples, and signal 2 holds the .6 values divided by 1048576, so
		// 2147483648 gives 2048. Con id 0 with a null name is the instance, and 3 and 4 come from
		// the pdb column names.
		assertEquals(12, rows.size(), rows.toString());
		assertEquals("[4 HR 1 10.0, 3 SALES 1 30.0, 0 null 1 60.0, 4 HR 2 256.0, 3 SALES 2 512.0, 0 null 2 2048.0]",
			rows.subList(0, 6).toString());
	}

	private List<String> query(String sql) throws Exception {
		ArrayList<String> rows = new ArrayList<String>();
		// The URL is the text after the last '= ' of the ProjectRun.DB property line, so the query
		// reads the database the run wrote to.
		try (Connection con = DriverManager.getConnection(ProjectRun.DB.replaceAll(".*= ", ""));
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getDouble(4));
		}
		return rows;
	}
}
