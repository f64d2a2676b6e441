/*
 * Stand-in for the maker's HTTP service framework (org.springframework.httpservice, not Spring's
 * own), which no registry serves: the members that this project's resolvers use.
 */
package org.springframework.httpservice;

import java.util.HashMap;
import java.util.Map;

/**
 * One request's attributes, shared by the resolvers that handle it.
 */
public class RequestFacade {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
