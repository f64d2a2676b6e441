/*
 * Stand-in for the maker's cache library (com.al.crm.nosql), which no registry serves: the cache
 * that each thread keeps for the request it serves.
 */
package com.al.crm.nosql.cache;

import java.util.Map;

public abstract class AbstractCacheForApp {

	private static final ThreadLocal<Map<String, Object>> threadLocalCache = new ThreadLocal<Map<String, Object>>();

	public static ThreadLocal<Map<String, Object>> getThreadLocalCache() {
		return threadLocalCache;
	}
}
