/*
 * Reads the OS signals of one node from a database filled by ChmData and checks the signals
 * derived from its three rows.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.reader.jdbc.ChmData;

class JdbcRunTest {

	@TempDir
	Path tmp;

	@Test
	void osSignalsOfAPastRangeAreWhatTheDefinitionComputesAndTheRunEndsAfterItsLastRow() throws Exception {
		ProjectRun project = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = chm", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"reader = plugin.reader.jdbc.JDBC", "reader.configs = " + ChmData.URL
					+ ",plugin.reader.jdbc.OS_Signals,node1,2024-05-01 10:00:00,2024-05-01 10:00:10",
				"reader.samples = 5",
				"signals = NUM_CPUS,NUM_ACTIVE_PROCS,PHYSMEM_UTILIZATION,PHYSMEM_CHANGE_RATE,PHYSMEM_TIME_LEFT,OCSSD_CPU_UTILIZATION");
		ChmData.create();
		// three rows in the range, five samples asked for
		// free + cache: 500, 480, 460 of 1000; 5 s apart, so the free memory falls by 4 per second
		ChmData.sample("node1", "2024-05-01 10:00:00", 8, 400, 100, 1000, 50);
		ChmData.sample("node1", "2024-05-01 10:00:05", 8, 380, 100, 1000, 60);
		ChmData.sample("node1", "2024-05-01 10:00:10", 8, 360, 100, 1000, 70);
		String out = project.run(0, "p.properties");
		// The first row has no earlier row, so the change rate is 0 and the time left prints
		// 999999. Utilization is (1000 - 500) / 1000 = 50%.
		assertTrue(out.contains("NUM_CPUS=8.0000  NUM_ACTIVE_PROCS=3.0000  PHYSMEM_UTILIZATION=50.0000  PHYSMEM_CHANGE_RATE=0.0000  "
			+ "PHYSMEM_TIME_LEFT=999999.0000  OCSSD_CPU_UTILIZATION=0.5000"), out);
		// Going from 500 to 480 free in 5 s gives a rate of -4 and 480 / 4 = 120 s left. The third
		// row gives 460 / 4 = 115.
		assertTrue(out.contains("PHYSMEM_UTILIZATION=52.0000  PHYSMEM_CHANGE_RATE=-4.0000  PHYSMEM_TIME_LEFT=120.0000"), out);
		assertTrue(out.contains("PHYSMEM_UTILIZATION=54.0000  PHYSMEM_CHANGE_RATE=-4.0000  PHYSMEM_TIME_LEFT=115.0000"), out);
		// Five samples were asked for, but the range holds only three rows, so three points are
		// stored.
		assertTrue(out.contains("3 points stored"), out);
	}
}
