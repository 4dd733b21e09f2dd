/*
 * Evaluates z = a + b·x + c·y + d·y^2 + e·y^3 + f·y^4, which is linear in x and a fourth-degree
 * polynomial in y, using the first two values of an observation. The constructor registers three
 * parameter names, six coefficient names with Double types, and sets every coefficient to 1.
 * getConfigs and setConfigs exchange a seven-slot list holding the calibration flag followed by
 * a–f. setConfigs and verify both run that list through validateConfigs.
 */
package plugin.predmodel.func_md4;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD4 extends Relation {
	private double a;
	private double b;
	private double c;
	private double d;
	private double e;
	private double f;
	
	/**
	 * These hold the inputs and result of the most recent predict call.
	 */
	private double x;
	private double y;
	private double z;
	
	public FUNC_MD4() {
		super();
		
		setRelationType(10004);
		setName("Func_MD4");
		setDesc("z = a + b*x + c*y + d*y^2 + e*y^3 + f*y^4");
		setFilename("Func_MD4.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		
		inputParamNames.trimToSize();
		
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.add("e");
		configNames.add("f");
		configNames.trimToSize();
		
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		
		// All-finite defaults mean a fresh instance passes verify before configuration.
		a=1;
		b=1;
		c=1;
		d=1;
		e=1;
		f=1;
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
	
	public void setE(double eIn) {
		this.e = eIn;
	}
	
	public double getE() {
		return e;
	}
	
	public void setF(double fIn) {
		this.f = fIn;
	}
	
	public double getF() {
		return f;
	}
	
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		
		x = ((Number)obs.getVal(0)).doubleValue();
		// Values 0 and 1 of the observation become x and y. The third registered name, z, is never
		// read here and is only computed.
		y = ((Number)obs.getVal(1)).doubleValue();
		
		// Powers of y are formed by repeated multiplication. With the defaults, x = 1 and y = 2
		// give 1 + 1 + 2 + 4 + 8 + 16 = 32.
		z = a + b*x + c*y + d*y*y + e*y*y*y + f*y*y*y*y;
		
		dp.setVal(z, 0);
		
		return dp;
	}
	
	@Override
	public ArrayList<Object> getConfigs() {
		// Slot 0 is the flag, so the list has seven entries while configNames lists six. The
		// indexes in setConfigs and validateConfigs depend on this layout.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		configs.add(e);
		configs.add(f);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// Validation happens first, so a rejected list changes neither the flag nor any
		// coefficient.
		validateConfigs(configsIn);
		this.setDoCalibrate((Boolean)configsIn.get(0));
		this.a = (Double)configsIn.get(1);
		this.b = (Double)configsIn.get(2);
		this.c = (Double)configsIn.get(3);
		this.d = (Double)configsIn.get(4);
		this.e = (Double)configsIn.get(5);
		this.f = (Double)configsIn.get(6);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// A null list or any size other than 7 is rejected. After that the flag must be non-null,
		// and each of a–f must be non-null, not NaN and finite, with the first failure reported.
		if (configs != null && 7 == configs.size()) {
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
			
			value = (Double) configs.get(5);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for e");
			}
			
			value = (Double) configs.get(6);
			if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for f");
			}
		} else {
			throw new PluginConfigurationException(this, "Please provide value for all '7' parameters");
		}
	}
	
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// Checks the current values, which catches NaN or infinite coefficients stored through
			// setA–setF, since those setters do no validation. The configuration error is wrapped
			// as a VerifyException.
			validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException configException) {
			throw new VerifyException(this, configException);
		}
	}
	
	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Every parameter accepts any Number subtype, and paramName is ignored.
		return (Number.class.isAssignableFrom(type));
	}
}
