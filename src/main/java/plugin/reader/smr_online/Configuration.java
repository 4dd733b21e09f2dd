package plugin.reader.smr_online;

import java.util.ArrayList;

/**
 * Simple Java class to hold values of an entity's configuration settings
 */
public class Configuration  {
	/**
	 * Parallel lists sharing one index per setting; all stay null until the first add, so
	 * getObject, setObject and setConfigs throw NullPointerException before it.
	 */
	private ArrayList<String> configNames = null;
	private ArrayList<Class<?>> configTypes = null;
	private ArrayList<Object> configValues = null;
	private transient boolean configHasChanged = false;

	
	public Configuration() {
		
	}
	
	/**
	 * Returns if the configuration has been changed
	 * <p>
	 * @return whether the configuration has been changed
	 */
	public boolean hasChanged() {
		return configHasChanged;
	}
	
	/**
	 * Resets the has-changed flag
	 */
	public void resetHasChanged() {
		this.configHasChanged = false;
	}
	

	/**
	 * Adds a configuration setting
	 * <p>
	 * @param name Name of the setting
	 * @param type Java type class of value
	 * @param defaultValue Initial value of the setting
	 */
	public void add(String name, Class type, Object defaultValue) {
		if (this.configNames == null) {
			this.configNames = new ArrayList<>();
			this.configTypes = new ArrayList<>();
			this.configValues = new ArrayList<>();
		}
		this.configNames.add(name);
		this.configTypes.add(type);
		this.configValues.add(defaultValue);
		this.configHasChanged = true;
	}

	public ArrayList<String> getNames() {
		return this.configNames;
	}

	public ArrayList<Class<?>> getTypes() {
		return this.configTypes;
	}

	public ArrayList<Object> getConfigs()  {
		return this.configValues;
	}
	
	public void setConfigs(ArrayList<Object> configs) throws Exception {
		// Only the size is checked, not element types; the given list is stored by reference.
		if (configs.size() != this.configValues.size()) throw new Exception("setConfigs(): Array size does not match config size.");
		this.configValues = configs;
		this.configHasChanged = true;
	}
	
	// Get config value
	public Object getObject(String name) {
		Object anObject = null;
		// With duplicate names only the first is found.
		int i = this.configNames.indexOf(name);
		if (i >= 0) anObject = this.configValues.get(i);
		return anObject;
	}
	
	public void setObject(String name, Object object) throws Exception {
		int i = this.configNames.indexOf(name);
		if (i >= 0) {
			// The exact class is required, so subclasses are rejected; a null object throws
			// NullPointerException. An unknown name is ignored.
			if (object.getClass() !=  this.configTypes.get(i)) throw new Exception("Object class does not match expected class");
			this.configValues.set(i, object);
			this.configHasChanged = true;
		}
	}
	
}
