package imix.internal.cfg;

import java.util.HashMap;

/**
 * A plugin info include the plugin name and the information to initialize it.
 */
public class PluginInfo {
	/**
	 * The name is stored in the same map under the key "Name", so add("Name", x) replaces the
	 * value set by setName.
	 */
	public static final String PLUG_IN_NAME = "Name";

	private HashMap<String, String> keyToValue = new HashMap<String, String>();

	public String getName() {
		return keyToValue.get(PLUG_IN_NAME);
	}

	public void setName(String name) {
		keyToValue.put(PLUG_IN_NAME, name);
	}

	public String getValue(String key) {
		return keyToValue.get(key);
	}

	public void add(String key, String value) {
		keyToValue.put(key, value);
	}
}
