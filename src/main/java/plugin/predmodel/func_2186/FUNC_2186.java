/*
 * Evaluates y = a + b·x + c/x^1.5 + d/x^2 for one observation at a time, using four double
 * coefficients. The constructor registers parameter names, coefficient names and types with the
 * Relation base. getConfigs and setConfigs exchange a list with the calibration flag in slot 0 and
 * a–d in slots 1–4. Both setConfigs and verify pass that list through validateConfigs.
 */
package plugin.predmodel.func_2186;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_2186 extends Relation {
	private double a;
	private double b;
	private double c;
	private double d;
	
	private double x;
	private double y;
	
	public FUNC_2186 () {
		super();
		setRelationType(2186);
		setName("Func_2186");
		setDesc("y = a + bx +c/x^1.5 + d/x^2");
		setFilename("Func_2186.c");
		ArrayList <String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		
		inputParamNames.trimToSize();
		ArrayList <Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		
		configNames.trimToSize();
		
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		
		configTypes.trimToSize();
		
		// These defaults are finite, so a new instance passes verify before any configuration is
		// loaded.
		a = 1;
		b = 1;
		c = 1;
		d = 1;
	}
	
	public void setA(double aIn) {
		this.a = aIn;
	}
	
	public double getA() {
		return a;
	}
	
	public void setB(double bIn) {
		this.b = bIn;
	}
	
	public double getB() {
		return b;
	}
	
	public void setC(double cIn) {
		this.c = cIn;
	}
	
	public double getC() {
		return c;
	}
	
	public void setD(double dIn) {
		this.d = dIn;
	}
	
	public double getD() {
		return d;
	}

	
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		
		// Only the first value of the observation is read.
		x = ((Number)obs.getVal(0)).doubleValue();
		
		// the formula is undefined for non-positive x
		if (x > 0) {
			// x*Math.sqrt(x) is x^1.5. With the defaults and x = 4 this gives 1 + 4 + 1/8 + 1/16 =
			// 5.1875.
			y = a + b*x + c/(x*Math.sqrt(x)) + d/(x*x);
			dp.setVal(y, 0);
		} else
			dp.setVal(Double.NaN, 0);
		
		return dp;
	}
	
	@Override
	public ArrayList<Object> getConfigs() {
		// The flag comes ahead of a–d, so the list has five entries while configNames lists four.
		// setConfigs and validateConfigs rely on this order.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// Validation runs before any assignment, so a rejected list leaves the flag and all
		// coefficients unchanged.
		validateConfigs(configsIn);
		this.setDoCalibrate((Boolean)configsIn.get(0));
		this.a = (Double)configsIn.get(1);
		this.b = (Double)configsIn.get(2);
		this.c = (Double)configsIn.get(3);
		this.d = (Double)configsIn.get(4);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// A null list or any size other than 5 fails at once. Each coefficient must be non-null,
		// not NaN and finite, and the first bad one in a–d order is reported.
		if (configs != null && 5 == configs.size()) {
			Boolean doTrain = (Boolean) configs.get(0);
			if (doTrain == null) {
				throw new PluginConfigurationException(this, "Please specify Train parameter");
			}
			Double value = (Double) configs.get(1);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for a");
			}
			value = (Double) configs.get(2);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for b");
			}
			value = (Double) configs.get(3);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for c");
			}
			value = (Double) configs.get(4);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for d");
			}
		} else {
			throw new PluginConfigurationException(this, "Please provide value for all '5' parameters");
		}
	}
	
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// Re-checks the live values, which catches NaN or infinite coefficients set through
			// setA–setD, since those setters skip validation.
			validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException configException) {
			throw new VerifyException(this, configException);
		}
	}
	
	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Any Number subtype is accepted for every parameter, and paramName is not consulted.
		return (Number.class.isAssignableFrom(type));
	}
	
}
