/*
 * Runs one project twice and checks the summary printed by the second run, which must describe
 * only the three points of d.csv.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreRunTest {

	@TempDir
	Path tmp;

	@Test
	void summaryComesFromTheStoreAndASecondRunReplacesTheDataSet() throws Exception {
		ProjectRun project = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = s", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"train.file = train.csv", "data.file = d.csv")
			.file("train.csv", "time,a", "1,1", "2,", "3,3")
			.file("d.csv", "time,a", "10,0.1", "11,", "12,0.3");
		project.run(0, "p.properties");
		String out = project.run(0, "p.properties");
		// Times 10 to 12 come from d.csv, a has n=2 because its value at 11 is empty, and good 2,
		// bad 1 counts the empty row of train.csv.
		assertTrue(out.contains("3 points stored"), out);
		assertTrue(out.contains("from 10 sec to 12 sec"), out);
		assertTrue(out.contains("a: n=2 min=0.1 max=0.3"), out);
		assertTrue(out.contains("last 3 points: last  12 sec  a=0.3000"), out);
		assertTrue(out.contains("calibration data: good 2, bad 1"), out);
	}
}
