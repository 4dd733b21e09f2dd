/*
 * Models z as a linear term in x plus a fifth-degree polynomial in y, with seven coefficients a to
 * g that all start at 1.0. The constructor registers three input names and seven coefficient names
 * with the base relation, and marks the model as uncalibrated. Configuration moves as an
 * eight-entry list: the calibrate flag first, then a to g in order, checked by validateConfigs
 * before any field changes. predict reads x and y from the first two values of an observation and
 * returns a one-value point stamped with the observation's time.
 */
package plugin.predmodel.func_md5;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD5 extends Relation
{
    private double a;
    private double b;
    private double c;
    private double d;
    private double e;
    private double f;
    private double g;
    /**
     * Hold the input pair and the result of the most recent predict call; every call overwrites
     * them.
     */
    private double x;
    private double y;
    private double z;

    public FUNC_MD5()
    {
        super();
        this.setRelationType(10005);
        this.setName("Func_MD5");
        this.setDesc("z = a + b*x + c*y + d*y^2 + e*y^3 + f*y^4 + g*y^5");
        this.setFilename("Func_MD5.c");

        // The name and signal lists belong to the base class and are filled in place; the signal
        // list only gets capacity for the three input names, and no signals are added to it.
        ArrayList<String> inputParamNames = super.getInputParamNames();
        inputParamNames.add("x");
        inputParamNames.add("y");
        inputParamNames.add("z");
        inputParamNames.trimToSize();
        ArrayList<Signal> inputSignals = super.getInputSignals();
        inputSignals.ensureCapacity(inputParamNames.size());

        // Coefficient names and their types are kept in the same order, so entry i of each list
        // describes the same coefficient.
        ArrayList<String> configNames = super.getConfigNames();
        configNames.add("a");
        configNames.add("b");
        configNames.add("c");
        configNames.add("d");
        configNames.add("e");
        configNames.add("f");
        configNames.add("g");
        configNames.trimToSize();

        ArrayList<Class<?>> configTypes = super.getConfigTypes();
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.add(Double.class);
        configTypes.trimToSize();

        this.a = 1.0;
        this.b = 1.0;
        this.c = 1.0;
        this.d = 1.0;
        this.e = 1.0;
        this.f = 1.0;
        this.g = 1.0;
        super.setCalibrated(false);
    }

    public void setA(double aIn)
    {
        this.a = aIn;
    }

    public double getA()
    {
        return this.a;
    }

    public void setB(double bIn)
    {
        this.b = bIn;
    }

    public double getB()
    {
        return this.b;
    }

    public void setC(double cIn)
    {
        this.c = cIn;
    }

    public double getC()
    {
        return this.c;
    }

    public void setD(double dIn)
    {
        this.d = dIn;
    }

    public double getD()
    {
        return this.d;
    }

    public void setE(double eIn)
    {
        this.e = eIn;
    }

    public double getE()
    {
        return this.e;
    }

    public void setF(double fIn)
    {
        this.f = fIn;
    }

    public double getF()
    {
        return this.f;
    }

    public void setG(double gIn)
    {
        this.g = gIn;
    }

    public double getG()
    {
        return this.g;
    }

    @Override
    public DataPoint predict(DataPoint obs) throws PredModelException
    {
        // The result holds one value, the predicted z, and keeps the observation's time.
        DataPoint dp = new DataPoint(1);
        dp.setTime(obs.getTime());
        // Only values 0 and 1 are read here, as x and y; z is computed, not taken from the
        // observation.
        x = ((Number) obs.getVal(0)).doubleValue();
        y = ((Number) obs.getVal(1)).doubleValue();
        // Powers of y are written as repeated products; with every coefficient at 1.0, x = 2 and y
        // = 1 give z = 1 + 2 + 1 + 1 + 1 + 1 + 1 = 8.
        z = a + b * x + c * y + d * y * y + e * y * y * y + f * y * y * y * y + g * y * y * y * y * y;
        dp.setVal(z, 0);
        return dp;
    }

    @Override
    public ArrayList<Object> getConfigs()
    {
        // Index 0 is the calibrate flag and indexes 1 to 7 are a to g, the same layout that
        // setConfigs and validateConfigs expect.
        ArrayList<Object> configs = new ArrayList<>();
        configs.add(isDoCalibrate());
        configs.add(this.a);
        configs.add(this.b);
        configs.add(this.c);
        configs.add(this.d);
        configs.add(this.e);
        configs.add(this.f);
        configs.add(this.g);
        return configs;
    }

    @Override
    public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException
    {
        // The whole list is validated first, so a bad entry throws before any field is changed.
        this.validateConfigs(configsIn);
        this.setDoCalibrate((Boolean) configsIn.get(0));
        this.a = (Double) configsIn.get(1);
        this.b = (Double) configsIn.get(2);
        this.c = (Double) configsIn.get(3);
        this.d = (Double) configsIn.get(4);
        this.e = (Double) configsIn.get(5);
        this.f = (Double) configsIn.get(6);
        this.g = (Double) configsIn.get(7);
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
        // Exactly eight entries are required, one more than the seven coefficient names, because
        // the calibrate flag leads the list.
        if (configs == null || configs.size() != 8)
        {
            throw new PluginConfigurationException(this, "Please provide value for all '8' parameters");
        }
        Boolean doCalibrate = (Boolean) configs.get(0);
        if (doCalibrate == null) {
            throw new PluginConfigurationException(this, "Please specify Train parameter");
        }

        // Each coefficient must be present and finite; a missing, NaN or infinite value is
        // rejected with a message naming that coefficient.
        Double value = (Double) configs.get(1);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for a");
        }

        value = (Double) configs.get(2);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for b");
        }
        value = (Double) configs.get(3);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for c");
        }
        value = (Double) configs.get(4);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for d");
        }
        value = (Double) configs.get(5);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for e");
        }
        value = (Double) configs.get(6);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for f");
        }
        value = (Double) configs.get(7);
        if (value == null || value.isNaN() || value.isInfinite())
        {
            throw new PluginConfigurationException(this, "Invalid parameter value for g");
        }
    }

    @Override
    public void verify() throws VerifyException
    {
        super.verify();
        try
        {
            // Running the current values back through validateConfigs catches a coefficient made
            // NaN or infinite through a setter, since the setters do no checking.
            this.validateConfigs(this.getConfigs());
        }
        catch (PluginConfigurationException ex)
        {
            throw new VerifyException(this, ex);
        }
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName)
    {
        // Any Number subclass is accepted as an input type for every parameter; paramName is not
        // consulted.
        return Number.class.isAssignableFrom(type);
    }
}
