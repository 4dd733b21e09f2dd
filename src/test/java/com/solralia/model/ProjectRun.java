package com.solralia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes a project of a test into a folder and runs it from the start as a user would
 */
public class ProjectRun {

	/** The data store of the tests: the Oracle stand-in, in the test's folder */
	public static final String DB = "db.url = jdbc:oracle:thin:@//localhost:1521/test";

	private final Path dir;

	public ProjectRun(Path dirIn) {
		dir = dirIn;
		System.setProperty("phm.prefs", dir.resolve("prefs").toString());
		System.setProperty("user.home", dir.toString());
		System.setProperty("oracle.standin.dir", dir.resolve("db").toString());
	}

	public ProjectRun file(String name, String... lines) throws IOException {
		Files.write(dir.resolve(name), String.join("\n", lines).concat("\n").getBytes());
		return this;
	}

	/** Runs the project file and returns what was printed, checking the exit status */
	public String run(int status, String projectFile) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int rc = RunPHM.run(new String[] {dir.resolve(projectFile).toString()}, new PrintStream(out, true));
		assertEquals(status, rc, out.toString());
		return out.toString();
	}
}
