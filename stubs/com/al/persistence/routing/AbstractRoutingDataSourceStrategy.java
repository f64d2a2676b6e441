/*
 * Stand-in for the maker's persistence layer (com.al.persistence), which no registry serves: the
 * strategy it asks for the data source of the current statement.
 */
package com.al.persistence.routing;

import org.springframework.util.Assert;

public abstract class AbstractRoutingDataSourceStrategy {

	protected abstract String determineCurrentDataSourceName();

	/**
	 * The name of the data source that the persistence layer is to use now; never null.
	 */
	public String getCurrentDataSourceName() {
		String name = determineCurrentDataSourceName();
		Assert.notNull(name, "请指定当前路由的数据源名称");
		return name;
	}
}
