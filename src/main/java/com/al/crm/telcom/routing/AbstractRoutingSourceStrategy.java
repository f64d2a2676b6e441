/*
 * Template for resolving a named routing target: a subclass computes the name, and
 * getCurrentSource returns it or throws IllegalArgumentException through Spring's Assert when it
 * is null.
 */
package com.al.crm.telcom.routing;

import org.springframework.util.Assert;

/**
 * description: 数据源路由抽象类
 *
 */
public abstract class AbstractRoutingSourceStrategy {

    /**
     * description: 确定要使用的当前数据源名称
     *
     */
    protected abstract String determineCurrentSourceName();

    /**
     * description: 获取当前要使用的数据源名称
     *
     * @return java.lang.String : 当前要使用的数据源名称
     */
    public String getCurrentSource() {
        String DSName = determineCurrentSourceName();
        Assert.notNull(DSName, "请指定当前路由的数据源名称");
        return DSName;
    }

}
