/*
 * Stand-in for the maker's common library (com.al.common), which no registry serves: the members
 * this project calls, no more.
 */
package com.al.common.exception;

/**
 * An error that a business layer answered as a structure, carried as an exception with its own id.
 */
public class WrappedInfoException extends BaseException {

	private static final long serialVersionUID = 1L;

	public WrappedInfoException(String errorCode, String errorDesc, String stackInfo) {
		super("[" + errorCode + "]" + errorDesc + (stackInfo == null || stackInfo.isEmpty() ? "" : "\n" + stackInfo), null);
	}
}
