/*
 * Stand-in for the maker's common library (com.al.common), which no registry serves: the members
 * this project calls, no more.
 */
package com.al.common.exception;

import java.util.UUID;

/**
 * Unchecked exception with an error code and an id of its own, the error instance number that
 * replies carry.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String id = UUID.randomUUID().toString().replace("-", "");

	private final int code;

	public BaseException(int code, String msg) {
		this(code, msg, null);
	}

	public BaseException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public BaseException(String msg, Throwable cause) {
		this(0, msg, cause);
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return getClass().getName() + ": [" + id + "][" + code + "] " + getMessage();
	}
}
