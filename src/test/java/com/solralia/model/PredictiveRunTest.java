/*
 * Checks two predictive models on small data sets whose predictions can be worked out by hand.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredictiveRunTest {

	@TempDir
	Path tmp;

	@Test
	void relationOnDataOfItsFormulaLeavesResidualsNearZero() throws Exception {
		// y = 1 + 2 x^1.5
		String out = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = r", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"train.file = d.csv", "data.file = d.csv", "predmodel.1 = plugin.predmodel.func_3.FUNC_3",
				"predmodel.1.inputs = x,y", "predmodel.1.configs = false,1.0,2.0")
			.file("d.csv", "time,x,y", "1,1,3", "2,4,17", "3,9,55")
			.run(0, "p.properties");
		// At x = 4 the formula gives 1 + 2 * 4^1.5 = 1 + 2 * 8 = 17, the observed y, so the
		// residual is 0. x = 1 and x = 9 likewise give 3 and 55.
		assertTrue(out.contains("2 sec  x=4.0000  y=17.0000  y.pred=17.0000  y.res=0.0000"), out);
		assertTrue(out.contains("y.res: n=3 min=0.0 max=0.0"), out);
		assertTrue(out.contains("last calibration 3, reduced 3"), out);
	}

	@Test
	void arOptmAfterTwoPassesPredictsALagOneSeries() throws Exception {
		ProjectRun project = new ProjectRun(tmp);
		StringBuilder train = new StringBuilder("time,z");
		// z alternates around 10, so its lag-1 slope is -1: the prediction is 20 minus the last value
		for (int t = 0; t < 30; t++) train.append('\n').append(t).append(',').append(t % 2 == 0 ? 12 : 8);
		String out = project
			.file("p.properties", ProjectRun.DB, "name = ar", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"train.file = train.csv", "data.file = d.csv", "predmodel.1 = plugin.predmodel.ar_optm.AR_OPTM",
				"predmodel.1.inputs = z")
			.file("train.csv", train.toString())
			.file("d.csv", "time,z", "100,12", "101,8", "102,11")
			.run(0, "p.properties");
		// After 12 the prediction is 20 - 12 = 8, which equals z.
		assertTrue(out.contains("101 sec  z=8.0000  z.pred=8.0000  z.res=0.0000"), out);
		// After 8 the prediction is 12, and the residual is z minus the prediction, 11 - 12 = -1.
		assertTrue(out.contains("102 sec  z=11.0000  z.pred=12.0000  z.res=-1.0000"), out);
	}
}
