/*
 * Stand-in for the maker's persistence layer (com.al.persistence), which no registry serves: the
 * data source name that this thread's statements are routed to.
 */
package com.al.persistence.routing;

public class RoutingContext {

	private static final ThreadLocal<String> name = new ThreadLocal<String>();

	public static String getName() {
		return name.get();
	}

	public static void clearName() {
		name.remove();
	}

	/**
	 * Not public: the persistence layer's own callers set it.
	 */
	void setName(String dataSourceName) {
		name.set(dataSourceName);
	}
}
