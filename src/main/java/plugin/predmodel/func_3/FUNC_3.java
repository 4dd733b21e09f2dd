/*
 * Evaluates y = a + b·x^1.5 for one observation, using coefficients a and b. The constructor
 * registers names and types with the Relation base and sets both coefficients to 1. getConfigs and
 * setConfigs exchange a three-slot list of calibration flag, a and b. Both setConfigs and verify
 * check that list through validateConfigs.
 */
package plugin.predmodel.func_3;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_3 extends Relation {
	private double a;
	private double b;
	private double x;
	private double y;
	
	public FUNC_3() {
		super();
		
		setRelationType(3);
		setName("Func_3");
		setDesc("y = a + bx^1.5");
		setFilename("Func_3.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		
		inputParamNames.trimToSize();
		
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.trimToSize();
		
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		
		// Finite defaults let a new instance pass verify without configuration.
		a=1;
		b=1;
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
	
	@Override
	public ArrayList<Object> getConfigs() {
		// The slot order is flag, a, b, and setConfigs and validateConfigs read it by these
		// indexes.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// Nothing is assigned unless the whole list validates.
		validateConfigs(configsIn);
		this.setDoCalibrate((Boolean)configsIn.get(0));
		this.a = (Double)configsIn.get(1);
		this.b = (Double)configsIn.get(2);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// Only a non-null list of exactly three entries is accepted. Each coefficient must be
		// non-null, not NaN and finite.
		if (configs != null && 3 == configs.size()) {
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
		} else {
			throw new PluginConfigurationException(this, "Please provide value for all '3' parameters");
		}
	}
	
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// Catches NaN or infinite values stored through setA or setB, which bypass validation,
			// and wraps the error as a VerifyException.
			validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException configException) {
			throw new VerifyException(this, configException);
		}
	}
	
	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		return (Number.class.isAssignableFrom(type));
	}
	
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		x = ((Number)obs.getVal(0)).doubleValue();
		
		// x*Math.sqrt(x) is x^1.5. With the defaults and x = 4, y = 1 + 4·2 = 9. A negative x
		// makes Math.sqrt return NaN, so y becomes NaN, and x = 0 gives y = a.
		y = a+b*x*Math.sqrt(x);
		
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		
		return dp;
	}
}
