/*
 * Stand-in for the maker's common library (com.al.common), which no registry serves: the platform's
 * configuration, read here from the System properties.
 */
package com.al.common.context;

public class PropertyHolder {

	public static Object getProperties(String key) {
		return System.getProperty(key);
	}
}
