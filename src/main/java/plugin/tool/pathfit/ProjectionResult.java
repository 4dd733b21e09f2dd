package plugin.tool.pathfit;

/**
 * Where a degradation path reaches a target degradation<br/>
 */
public class ProjectionResult {

	private double targetUsage = Double.NaN;
	private double targetDegradation = Double.NaN;

	public ProjectionResult() {
	}

	public void setTargetUsage(double u) {
		targetUsage = u;
	}

	/**
	 * @return the usage at which the path reaches the target degradation
	 */
	public double getTargetUsage() {
		return targetUsage;
	}

	public void setTargetDegradation(double d) {
		targetDegradation = d;
	}
}
