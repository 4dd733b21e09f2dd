package plugin.tool.pathlibrary;

/**
 * Quadratic degradation path model, y = a + b*x^2 with x the usage
 */
public class SimpleQuadratic extends SimplePowerPath
{
	public SimpleQuadratic()
	{
		super(2);
	}
}
