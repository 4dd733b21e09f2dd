package plugin.tool.pathlibrary;

/**
 * Cubic degradation path model, y = a + b*x^3 with x the usage
 */
public class SimpleCubic extends SimplePowerPath
{
	public SimpleCubic()
	{
		super(3);
	}
}
