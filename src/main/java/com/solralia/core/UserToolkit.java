package com.solralia.core;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the framework and the plug-ins<br/>
 */
public class UserToolkit {

	/** How much an error message tells besides the messages of the error and its causes */
	public enum ERROR_DETAILS { STACK_TRACE, CAUSE_TRACE }

	public static String getCanonicalPath(String path) {
		File f = new File(path);
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The error's message followed by the messages of its causes
	 */
	public static String getDetailedErrorMessage(Throwable t) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		for (Throwable c = t.getCause(); c != null; c = c.getCause()) {
			sb.append("; caused by ").append(c);
		}
		return sb.toString();
	}

	/**
	 * STACK_TRACE gives the full stack trace, CAUSE_TRACE the error and each cause on its own line
	 */
	public static String getDetailedErrorMessage(Throwable t, ERROR_DETAILS details) {
		if (details == ERROR_DETAILS.STACK_TRACE) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}
		return getDetailedErrorMessage(t).replace("; caused by ", System.lineSeparator() + "Caused by: ");
	}

	/**
	 * @return the value as an XML document (java.beans long-term persistence)
	 */
	public static String encodeXMLDoc(Object val) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (XMLEncoder enc = new XMLEncoder(bytes, "UTF-8", true, 0)) {
			enc.writeObject(val);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the value of an XML document written by encodeXMLDoc
	 */
	public static Object decodeXMLDoc(String doc) {
		try (XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)))) {
			return dec.readObject();
		}
	}

	/**
	 * @return an independent copy of a serializable object; its transient fields are not copied
	 */
	public static Object deepCopy(Object obj) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}

	/**
	 * Walks up the parents of an object, an object's parent being what its public getParent()
	 * gives
	 * @return the first ancestor that is a cls, null when there is none
	 */
	public static <T> T getParent(Class<T> cls, Object child) {
		Object p = parentOf(child);
		while (p != null && !cls.isInstance(p)) p = parentOf(p);
		return cls.cast(p);
	}

	private static Object parentOf(Object obj) {
		try {
			return obj.getClass().getMethod("getParent").invoke(obj);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
