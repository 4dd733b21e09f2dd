/*
 * Command-line entry of the back end. Loads the saved application options, parses command-line
 * options that overwrite and save them, then loads and runs the project file. Exit status 0 means
 * success or that usage was shown, 2 a bad command line, 1 a failed project.
 */
package com.solralia.model;

import com.solralia.core.UserToolkit;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;

import java.io.File;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the back end: loads the application options, applies the command line options and
 * runs the project file given as the last argument<br/>
 */
public class RunPHM {

	/**
	 * printUsage fills the four %s with the current option values, in this order. %n becomes the
	 * platform line separator.
	 */
	private static final String USAGE =
		"Usage: java -jar target/backend.jar [options] [project.properties]%n" +
		"Options (saved for later starts):%n" +
		"  --refresh-interval <sec>       monitoring refresh interval (%s)%n" +
		"  --max-plot-points <n>          points in the summary's last block (%s)%n" +
		"  --log-level <level>            OFF, SEVERE, WARNING, INFO, FINE, ... (%s)%n" +
		"  --history-read-timeout <ms>    wait for each point of an online reader (%s)%n" +
		"  --project-info-dir <folder>    root of the project-info folders%n";

	public static File getPrefsFolder() {
		String prefs = System.getProperty("phm.prefs");
		// The phm.prefs system property replaces the default .phm folder in the user's home. The
		// folder is created when missing.
		File f = (prefs != null) ? new File(prefs) : new File(System.getProperty("user.home"), ".phm");
		if (!f.exists()) f.mkdirs();
		return f;
	}

	public static void main(String[] args) {
		int status = run(args, System.out);
		// Status 0 returns without System.exit, so the JVM ends only when its other threads do.
		if (status != 0) System.exit(status);
	}

	/**
	 * @return the exit status
	 */
	public static int run(String[] args, PrintStream out) {
		ApplicOptions.initFromStore();
		// Applied before parsing, so the stored level holds until a --log-level option replaces
		// it.
		applyLogLevel();
		String projectFile = null;
		try {
			for (int i = 0; i < args.length; i++) {
				String opt = args[i];
				if (!opt.startsWith("--")) {
					// A bare argument is the project file only when it comes last. For example,
					// "a.properties --log-level FINE" fails at index 0.
					if (projectFile != null || i != args.length - 1) throw new IllegalArgumentException(
							"The project file must be the last argument: " + opt);
					projectFile = opt;
					continue;
				}
				if (i + 1 >= args.length) throw new IllegalArgumentException("Missing value of " + opt);
				// Consumes the option's value, so the loop skips over it.
				String val = args[++i];
				switch (opt) {
				case "--refresh-interval":
					ApplicOptions.setRefreshInterval(Double.parseDouble(val));
					break;
				case "--max-plot-points":
					ApplicOptions.setMaxNumPlotPoints(Integer.parseInt(val));
					break;
				case "--log-level":
					ApplicOptions.setLogLevel(Level.parse(val));
					applyLogLevel();
					break;
				case "--history-read-timeout":
					ApplicOptions.setHistoryReadTimeout(Integer.parseInt(val));
					break;
				case "--project-info-dir":
					ApplicOptions.setProjectInfoDirectory(new File(val));
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + opt);
				}
			}
		} catch (RuntimeException e) {
			out.println("Error: " + e.getMessage());
			printUsage(out);
			return 2;
		}
		// Saved even when no project file is given, so a run with options only just stores them.
		ApplicOptions.updateStore();
		if (projectFile == null) {
			printUsage(out);
			return 0;
		}
		try {
			Project.load(new File(projectFile)).run(out);
			return 0;
		} catch (Exception e) {
			out.println("Error: " + UserToolkit.getDetailedErrorMessage(e));
			return 1;
		}
	}

	private static void applyLogLevel() {
		Level level = ApplicOptions.getLogLevel();
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		// Handlers filter by their own level, so setting only the root logger could still hide
		// finer records.
		for (Handler h : root.getHandlers()) h.setLevel(level);
	}

	private static void printUsage(PrintStream out) {
		out.printf(USAGE, ApplicOptions.getRefreshInterval(), ApplicOptions.getMaxNumPlotPoints(),
				ApplicOptions.getLogLevel(), ApplicOptions.getHistoryReadTimeout());
		out.println("Preferences:     " + new File(getPrefsFolder(), "applicOptions.prp"));
		out.println("Project info:    " + ApplicOptions.getProjectInfoDirPath());
		out.println("  projects:      " + ApplicOptions.getProjectDirPath());
		out.println("  data:          " + ApplicOptions.getDefaultDataDir());
		out.println("  logs:          " + ApplicOptions.getDefaultLogDir());
		out.println("  tmp:           " + ApplicOptions.getDefaultTmpDir());
		out.println("  images:        " + ApplicOptions.getDefaultImageDir());
		out.println("  reports:       " + ApplicOptions.getDefaultReportDir());
	}
}
