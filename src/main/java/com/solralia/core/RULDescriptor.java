package com.solralia.core;

/**
 * The remaining useful life a prognostic model gives for one observation: a point estimate, its
 * lower and upper bounds, the confidence of those bounds (NaN when not known) and a free text
 * describing how it was reached. A model with a single estimate passes it as all three values<br/>
 */
public class RULDescriptor {

	private final double rul;
	private final double rulLower;
	private final double rulUpper;
	private final double confidence;
	private final String info;

	public RULDescriptor(double rul, double rulLower, double rulUpper, double confidence, String info) {
		this.rul = rul;
		this.rulLower = rulLower;
		this.rulUpper = rulUpper;
		this.confidence = confidence;
		this.info = info;
	}

	/**
	 * @return the point estimate of the remaining useful life, in units of usage
	 */
	public double getRUL() {
		return rul;
	}
}
