/*
 * Fixed-form relation that maps one numeric input x to y = a + bx + c√x + d/√x, with four user-set
 * coefficients that are all 1 by default. The constructor registers the input parameter names and
 * the coefficient config names and types on lists obtained from Relation. Configs travel as five
 * values, the calibrate flag first and then a to d. Both setConfigs and verify pass them through
 * validateConfigs, which needs exactly five entries, a non-null flag and finite coefficients.
 */
package plugin.predmodel.func_2148;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_2148 extends Relation {
	
	private double a;
	private double b;
	private double c;
	private double d;
	
	/**
	 * Hold the last input and result of predict between calls; y keeps its old value when x is
	 * zero.
	 */
	private double x;
	private double y;
	
	public FUNC_2148() {
		super.setRelationType(2148);
		super.setName("Func_2148");
		super.setDesc("y = a + bx +cx^0.5 + d/x^0.5");
		super.setFilename("Func_2148.c");

		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Only reserves room for one signal per parameter name; no signals are added.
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
		
		a = 1;
		b = 1;
		c = 1;
		d = 1;
	}
	
	public void setA(double aIn) {
		this.a = aIn;
	}
	
	public double getA() {
		return this.a;
	}
	
	public void setB(double bIn) {
		this.b = bIn;
	}
	
	public double getB() {
		return this.b;
	}
	
	public void setC(double cIn) {
		this.c = cIn;
	}
	
	public double getC() {
		return this.c;
	}
	
	public void setD(double dIn) {
		this.d = dIn;
	}
	
	public double getD() {
		return this.d;
	}

	public DataPoint predict(DataPoint obs) throws PredModelException {
		
		DataPoint dp = new DataPoint(1);

		dp.setTime(obs.getTime());
		
		// Only the first value of the observation is read; no value at index 1 is used here.
		x = ((Number)obs.getVal(0)).doubleValue();
		
		// x = 0 would divide d by √0, so NaN is returned instead. A negative x still reaches the
		// formula, where Math.sqrt gives NaN and so does y. Example: with all coefficients 1 and x
		// = 4, y = 1 + 4 + 2 + 0.5 = 7.5.
		if (x != 0) {
			y = a + b*x + c*Math.sqrt(x) + d / Math.sqrt(x);
			dp.setVal(y, 0);
		} else {
			dp.setVal(Double.NaN, 0);
		}
		
		return dp;
	}

	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		
		// Order must match setConfigs and validateConfigs: the flag at index 0 and the
		// coefficients at indices 1 to 4.
		configs.add(Boolean.valueOf(this.isDoCalibrate()));
		configs.add(Double.valueOf(a));
		configs.add(Double.valueOf(b));
		configs.add(Double.valueOf(c));
		configs.add(Double.valueOf(d));
		
		return configs;
	}

	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {

		// Validation precedes all writes, so a rejected list changes neither the flag nor any
		// coefficient.
		this.validateConfigs(configsIn);

		this.setDoCalibrate( ((Boolean)configsIn.get(0)).booleanValue() );

		this.a = ((Double)configsIn.get(1)).doubleValue();
		this.b = ((Double)configsIn.get(2)).doubleValue();
		this.c = ((Double)configsIn.get(3)).doubleValue();
		this.d = ((Double)configsIn.get(4)).doubleValue();

	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

		// A non-Boolean or non-Double element fails its cast with ClassCastException instead of
		// producing the messages below.
		if ( (configs != null) && (configs.size() == 5) ) {
			Boolean doCalibrate = (Boolean) configs.get(0);
			if (doCalibrate == null) {
				throw new PluginConfigurationException(this, "Please specify Train parameter");
			}

			Double pval = (Double)configs.get(1);
			if ( (pval == null) ||
					(Double.isNaN(pval.doubleValue())) ||
					(Double.isInfinite(pval.doubleValue())) ) {
				throw new PluginConfigurationException(this, "Invalid parameter value for a");
			}

			pval = (Double)configs.get(2);
			if ( (pval == null) ||
					(Double.isNaN(pval.doubleValue())) ||
					(Double.isInfinite(pval.doubleValue())) ) {
				throw new PluginConfigurationException(this, "Invalid parameter value for b");
			}
			
			pval = (Double)configs.get(3);
			if ( (pval == null) ||
					(Double.isNaN(pval.doubleValue())) ||
					(Double.isInfinite(pval.doubleValue())) ) {
				throw new PluginConfigurationException(this, "Invalid parameter value for c");
			}
			
			pval = (Double)configs.get(4);
			if ( (pval == null) ||
					(Double.isNaN(pval.doubleValue())) ||
					(Double.isInfinite(pval.doubleValue())) ) {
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
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// paramName is not consulted, so both x and y accept any Number type.
		return (Number.class.isAssignableFrom(type)); 
	}

}
