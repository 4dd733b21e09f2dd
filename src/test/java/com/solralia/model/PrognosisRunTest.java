/*
 * Runs the GPM prognosis model on a linear and a quadratic degradation path and checks the usage
 * left until the degradation limit is reached.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrognosisRunTest {

	@TempDir
	Path tmp;

	/** Runs GPM with a lookback of 15 points on 20 points of a degradation path of usage 0 to 19 */
	private String run(String configs, boolean linear) throws Exception {
		StringBuilder data = new StringBuilder("time,usage,deg");
		// Usage equals the time, and deg is 2 + 0.5u on the linear path and 1 + 0.1u² on the
		// quadratic path.
		for (int u = 0; u < 20; u++) data.append('\n').append(u).append(',').append(u).append(',').append(linear ? 2 + 0.5 * u : 1 + 0.1 * u * u);
		return new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = g", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"data.file = d.csv", "progmodel.1 = plugin.progmodel.gpm.GPM", "progmodel.1.signals = usage,deg",
				"progmodel.1.configs = " + configs)
			.file("d.csv", data.toString())
			.run(0, "p.properties");
	}

	@Test
	void linearPathGivesTheUsageLeftToTheLimit() throws Exception {
		// deg = 2 + 0.5 usage reaches 100 at usage 196
		String out = run("Linear : a + bx,false,100.0,15,true", true);
		// With a lookback of 15, points 0 to 13 are too few, so the first value appears at 14.
		assertTrue(out.contains("13 sec  usage=13.0000  deg=8.5000  deg.rul=NaN"), out);
		// 196 - 14 = 182, and at 19 the usage left is 196 - 19 = 177.
		assertTrue(out.contains("14 sec  usage=14.0000  deg=9.0000  deg.rul=182.0000"), out);
		assertTrue(out.contains("prognosis: 20 points stored"), out);
		assertTrue(out.contains("19 sec  usage=19.0000  deg=11.5000  deg.rul=177.0000"), out);
		// Six values, one for each time from 14 to 19.
		assertTrue(out.contains("deg.rul: n=6 "), out);
	}

	@Test
	void quadraticPathGivesTheUsageLeftToTheLimit() throws Exception {
		// deg = 1 + 0.1 usage² reaches 91 at usage 30
		String out = run("Quadratic : a + bx2,false,91.0,15,true", false);
		// 1 + 0.1 * 30² = 91, so 30 - 14 = 16 and 30 - 19 = 11 are left.
		assertTrue(out.contains("14 sec  usage=14.0000  deg=20.6000  deg.rul=16.0000"), out);
		assertTrue(out.contains("19 sec  usage=19.0000  deg=37.1000  deg.rul=11.0000"), out);
	}
}
