/*
 * Trains each detector on 200 points of bounded noise around 10 and runs it on 60 points with a
 * fault at indexes 20 to 39. It then checks the state printed for each observation before the
 * fault, late in it and after it.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FaultDetectionRunTest {

	@TempDir
	Path tmp;

	/** A value around 10 with a bounded, repeatable noise */
	private static double noise(int i) {
		// The result is bounded by 0.8 + 0.5 = 1.3, so normal values stay within 8.7 to 11.3 and
		// are the same on every run.
		return Math.sin(i * 1.3) * 0.8 + Math.cos(i * 2.1) * 0.5;
	}

	/**
	 * Runs a detector of v after 200 points of normal training data, on 60 points whose values
	 * 20 to 39 have the fault, and returns the printed detector state of each observation
	 */
	private String[] states(String detector, String configs, double step, double spread) throws Exception {
		StringBuilder train = new StringBuilder("time,v");
		for (int i = 0; i < 200; i++) train.append('\n').append(i).append(',').append(10 + noise(i));
		StringBuilder data = new StringBuilder("time,v");
		for (int i = 0; i < 60; i++) {
			boolean fault = i >= 20 && i < 40;
			// During the fault the value is 10 + step + spread * noise: step 8 and spread 1 give
			// 18 ± 1.3, and step 0 and spread 6 give 10 ± 7.8.
			data.append('\n').append(1000 + i).append(',').append(10 + (fault ? step + spread * noise(i) : noise(i)));
		}
		String out = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = fd", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"train.file = train.csv", "data.file = d.csv", "faultdet.1 = " + detector, "faultdet.1.input = v",
				(configs == null) ? "" : "faultdet.1.configs = " + configs)
			.file("train.csv", train.toString())
			.file("d.csv", data.toString())
			.run(0, "p.properties");
		String[] states = new String[60];
		for (String line : out.split("\n")) {
			// Only data times 1000 to 1059 have four digits, and their index is the time minus
			// 1000. The greedy replace keeps the text after the last '=', which is the detector
			// state.
			if (line.matches("1\\d\\d\\d sec .*")) states[Integer.parseInt(line.substring(0, 4)) - 1000] = line.replaceAll(".*=", "");
		}
		return states;
	}

	/** No fault before it starts, the fault reported within it, NORMAL again at the end */
	private static void assertStepReported(String[] states, String fault) {
		String all = String.join(",", states);
		assertFalse(Arrays.asList(states).subList(0, 20).contains(fault), all);
		assertTrue(states[35].equals(fault), all);
		assertTrue(states[59].equals("NORMAL"), all);
	}

	@Test
	void thresholdReportsAStep() throws Exception {
		assertStepReported(states("plugin.faultdet.threshold.THRESHOLD_FAULTDET", null, 8, 1), "HIGH");
	}

	@Test
	void adaptiveMeanReportsAStep() throws Exception {
		assertStepReported(states("plugin.faultdet.adaptive_mean.ADAPTIVE_MEAN_FAULTDET", null, -8, 1), "LOW");
	}

	@Test
	void adaptiveVarReportsAWiderSpread() throws Exception {
		assertStepReported(states("plugin.faultdet.adaptive_var.ADAPTIVE_VAR_FAULTDET", null, 0, 6), "HIGH");
	}

	@Test
	void rangeReportsValuesOutOfTheTrainedRange() throws Exception {
		// With step 3 the fault values are at least 13 - 1.3 = 11.7, above the training maximum of
		// 11.3.
		assertStepReported(states("plugin.faultdet.range.RANGE_FAULTDET", ",,true,3,0", 3, 1), "HIGH");
	}
}
