/*
 * Each test starts the application through RunPHM.run with its own temporary home and preferences
 * folder, then checks what the start leaves behind: the phm folder tree, the stored options file,
 * and options that stay in force on the next start. Tests read the results through static
 * ApplicOptions getters, so the values they check are those of the last start in that test.
 */
package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.project.model.ApplicOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunPHMStartTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void folders() {
		// Both properties are set again before each test, so each start works inside that test's
		// own @TempDir and the checks below look for phm and prefs there.
		System.setProperty("phm.prefs", tmp.resolve("prefs").toString());
		System.setProperty("user.home", tmp.toString());
	}

	static String start(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The test fails unless run returns 0, and the printed text is returned so callers can
		// check its content.
		assertEquals(0, RunPHM.run(args, new PrintStream(out, true)));
		return out.toString();
	}

	@Test
	void firstStartCreatesTreeAndPrefs() {
		String out = start();
		for (String sub : new String[] {"Projects", "tmp", "logs", "Data", "Images", "Reports"}) {
			assertTrue(tmp.resolve("phm").resolve(sub).toFile().isDirectory(), sub);
		}
		assertTrue(tmp.resolve("prefs/applicOptions.prp").toFile().isFile());
		assertTrue(out.contains(ApplicOptions.getProjectDirPath()), out);
	}

	@Test
	void optionStaysInForceOnNextStart() {
		File info = tmp.resolve("info").toFile();
		// The options are given only on this first start. The second start has no arguments, so
		// the values checked after it must come from what the first start stored.
		start("--max-plot-points", "77", "--log-level", "FINE", "--project-info-dir", info.getPath());
		start();
		assertEquals(77, ApplicOptions.getMaxNumPlotPoints());
		assertEquals(Level.FINE, ApplicOptions.getLogLevel());
		assertTrue(new File(info, "Reports").isDirectory());
		assertTrue(ApplicOptions.getProjectInfoDirPath().startsWith(info.getAbsolutePath()));
	}

	@Test
	void unparseableStoredValueStartsWithDefault() throws Exception {
		Files.createDirectories(tmp.resolve("prefs"));
		try (FileWriter w = new FileWriter(tmp.resolve("prefs/applicOptions.prp").toFile())) {
			// MAX_PLOT_PTS cannot be read as a number while HISTORY_READ_TIMEOUT can. The checks
			// show that only the bad entry falls back to its default of 20000, and the valid entry
			// next to it is kept.
			w.write("MAX_PLOT_PTS=lots\nHISTORY_READ_TIMEOUT=5000\n");
		}
		start();
		assertEquals(20000, ApplicOptions.getMaxNumPlotPoints());
		assertEquals(5000, ApplicOptions.getHistoryReadTimeout());
	}
}
