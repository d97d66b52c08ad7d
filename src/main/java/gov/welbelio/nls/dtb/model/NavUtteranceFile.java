/*
 * Maps string keys to string values in a hash map. getUtterance lowercases the key, but addEntry
 * stores it unchanged, so an entry is found only if it was added in lower case.
 * setClassUtteranceMap replaces the whole map.
 */
package gov.welbelio.nls.dtb.model;

import java.util.HashMap;
import java.util.Map;

public class NavUtteranceFile {
	private Map<String, String> classUtteranceMap;

	public NavUtteranceFile() {
		classUtteranceMap = new HashMap<String, String>();
	}

	public Map<String, String> getClassUtteranceMap() {
		return classUtteranceMap;
	}

	public void setClassUtteranceMap(Map<String, String> classUtteranceMap) {
		this.classUtteranceMap = classUtteranceMap;
	}

	public String getUtterance(String key) {
		return classUtteranceMap.get(key.toLowerCase());
	}
	
	public void addEntry(String key, String value) {
		classUtteranceMap.put(key,value);
	}
}
