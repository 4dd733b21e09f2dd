package com.solralia.core;

import java.util.ArrayList;

/**
 * Collects the errors of an operation that goes on after a failure, to report them together<br/>
 */
public class ManagerException extends PHMException {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Throwable> exceptions = new ArrayList<Throwable>();

	public ManagerException(Object source) {
		super(source, (String) null);
	}

	public void addException(Throwable t) {
		exceptions.add(t);
	}

	public boolean isExceptionRaised() {
		return !exceptions.isEmpty();
	}

	/**
	 * @return the first error collected
	 */
	@Override
	public synchronized Throwable getCause() {
		return exceptions.isEmpty() ? null : exceptions.get(0);
	}

	/**
	 * @return the messages of the collected errors, one per line
	 */
	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (Throwable t : exceptions) sb.append(sb.length() == 0 ? "" : System.lineSeparator()).append(t.getMessage());
		return sb.toString();
	}
}
