package com.solralia.utils;

import java.io.File;

/**
 * Application wide constants<br/>
 */
public class ApplicationConstants {

	/**
	 * Default root of the project-info folders: "phm" in the user's home
	 */
	public static File getDefaultDocsDir() {
		return new File(System.getProperty("user.home"), "phm");
	}
}
