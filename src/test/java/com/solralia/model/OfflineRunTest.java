/*
 * Runs data files through two time formats and checks the printed observations and the error for a
 * time that cannot be read.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineRunTest {

	@TempDir
	Path tmp;

	@Test
	void printsEachObservationThroughTheTimeFormat() throws Exception {
		String out = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = t", "time.format = plugin.eformat.gmt_min.GMT_MIN", "signals = b,a",
				"data.file = d.csv")
			.file("d.csv", "time,a,b", "30,1.5,", "31.5,2,0.25")
			.run(0, "p.properties");
		// signals = b,a sets the printed order, and the empty b cell at 30 prints NaN.
		assertTrue(out.contains("30 min  b=NaN  a=1.5000"), out);
		assertTrue(out.contains("31.5 min  b=0.2500  a=2.0000"), out);
	}

	@Test
	void badTimeStopsWithFileAndLine() throws Exception {
		String out = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = t", "time.format = plugin.eformat.xlt.XLT", "data.file = d.csv")
			.file("d.csv", "time,a", "45000.5,1", "noon,2")
			.run(1, "p.properties");
		assertTrue(out.contains("d.csv line 3: cannot read the time 'noon'"), out);
	}
}
