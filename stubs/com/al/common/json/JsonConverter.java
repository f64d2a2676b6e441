/*
 * Stand-in for the maker's common library (com.al.common), which no registry serves: JSON
 * conversion done by Jackson 1.x.
 */
package com.al.common.json;

import com.al.common.exception.BaseException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class JsonConverter {

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * A converter that leaves out properties holding their default values.
	 */
	public static JsonConverter buildNonDefaultConverter() {
		JsonConverter converter = new JsonConverter();
		converter.mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_DEFAULT);
		return converter;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public <T> T toBean(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (Exception e) {
			throw new BaseException("JSON转换对象异常", e);
		}
	}

	public String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			throw new BaseException("对象转换JSON异常", e);
		}
	}
}
