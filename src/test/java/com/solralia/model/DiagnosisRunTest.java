/*
 * Feeds one data file to a threshold detector and a range detector of v, then checks the printed
 * states, the decision events and how many events are stored.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosisRunTest {

	@TempDir
	Path tmp;

	@Test
	void aFaultTurnsTheNodeAbnormalAndBackAndAnUnwatchedAlarmIsUnmodeled() throws Exception {
		String out = new ProjectRun(tmp)
			.file("p.properties", ProjectRun.DB, "name = dx", "time.format = plugin.eformat.gmt_sec.GMT_SEC",
				"data.file = d.csv",
				"faultdet.1 = plugin.faultdet.threshold.THRESHOLD_FAULTDET", "faultdet.1.input = v",
				"faultdet.1.configs = 5.0,3.0,false,1,1,false,0.0,0.01,0.01,false",
				"faultdet.2 = plugin.faultdet.range.RANGE_FAULTDET", "faultdet.2.input = v",
				"faultdet.2.configs = 0.0,5.0,false,1,0",
				"decision.1 = Load fault", "decision.1.detectors = 1")
			.file("d.csv", "time,v", "1,1", "2,1", "3,9", "4,9", "5,1")
			.run(0, "p.properties");
		assertTrue(out.contains("1 sec  v=1.0000  THRESHOLD(v)=NORMAL  RANGE(v)=NORMAL  Load fault=NORMAL  events: [Load fault->NORMAL]"), out);
		// Only detector 1 feeds the decision, so the range detector's change to HIGH is reported
		// as unmodeled.
		assertTrue(out.contains("3 sec  v=9.0000  THRESHOLD(v)=HIGH  RANGE(v)=HIGH  Load fault=ABNORMAL  "
			+ "events: [Load fault->ABNORMAL, unmodeled RANGE(v)->HIGH]"), out);
		// The line ends right after ABNORMAL: nothing changed since 3 sec, so no events are
		// printed.
		assertTrue(out.contains("4 sec  v=9.0000  THRESHOLD(v)=HIGH  RANGE(v)=HIGH  Load fault=ABNORMAL\n"), out);
		assertTrue(out.contains("5 sec  v=1.0000  THRESHOLD(v)=NORMAL  RANGE(v)=NORMAL  Load fault=NORMAL  events: [Load fault->NORMAL]"), out);
		// Four events: NORMAL at 1 sec, ABNORMAL and the unmodeled one at 3 sec, and NORMAL at 5
		// sec.
		assertTrue(out.contains("decision events stored: 4"), out);
	}
}
