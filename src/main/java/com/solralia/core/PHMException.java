package com.solralia.core;

/**
 * Base of the checked exceptions of the framework and its plug-ins<br/>
 * The message is prefixed with the name of the source when the source is Namable.
 */
public class PHMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Object source;

	public PHMException(Object source, String msg, Throwable cause) {
		super(msg, cause);
		this.source = source;
	}

	public PHMException(Object source, String msg) {
		this(source, msg, null);
	}

	public PHMException(Object source, Throwable cause) {
		this(source, (cause == null) ? null : cause.getMessage(), cause);
	}

	@Override
	public String getMessage() {
		String name = (source instanceof Namable) ? ((Namable) source).getName() : null;
		return (name == null) ? super.getMessage() : name + ": " + super.getMessage();
	}
}
