/*
 * Stand-in for the maker's remote-call framework (com.al.angel), which no registry serves: an
 * adapter that makes the call itself, with the beans of the Spring context that made it.
 */
package com.al.angel.invoke.adapter;

import java.lang.reflect.Method;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public abstract class ProxyAdapter {

	private ApplicationContext applicationContext;

	public abstract Object proxy(String uri, Method method, Object[] parameters);

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	protected Object getBean(String name) {
		return applicationContext.getBean(name);
	}
}
