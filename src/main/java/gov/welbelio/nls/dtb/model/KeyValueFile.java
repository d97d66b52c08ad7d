/*
 * Wraps a string map for key lookups. getValue lowercases the key before looking it up, but
 * addEntry stores keys unchanged, so only entries added under lower-case keys are found. A null
 * key passed to getValue throws NullPointerException.
 */
package gov.welbelio.nls.dtb.model;

import java.util.HashMap;
import java.util.Map;

public class KeyValueFile {
	private Map<String, String> keyValueMap;

	public KeyValueFile() {
		keyValueMap = new HashMap<String, String>();
	}

	public Map<String, String> getKetValueMap() {
		return keyValueMap;
	}

	public void setKeyValueMap(Map<String, String> keyValueMap) {
		this.keyValueMap = keyValueMap;
	}

	public String getValue(String key) {
		return keyValueMap.get(key.toLowerCase());
	}
	
	public void addEntry(String key, String value) {
		keyValueMap.put(key,value);
	}
}
