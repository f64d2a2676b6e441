/*
 * Stand-in for the maker's remote-call framework (com.al.angel), which no registry serves: what
 * the framework calls on an adapter for a direct call. It builds the URL, posts the serialized
 * body there and hands the reply to deserialization.
 */
package com.al.angel.invoke.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public abstract class AbstractAdapter {

	public abstract String serialization(String uri, Method method, Object[] parameters);

	public abstract Object deserialization(String uri, Class<?> returnType, Type returnGenericType, String code);

	public abstract String buildURL(String uri, Method method, Object[] parameters);
}
