/*
 * Stand-in for the maker's HTTP service framework (org.springframework.httpservice, not Spring's
 * own), which no registry serves: the members that this project's resolvers use.
 */
package org.springframework.httpservice;

/**
 * A service call's parameter and result, and whether it succeeded.
 */
public class ResultDecrator {

	private final Object parameter;

	private Object result;

	private final boolean success;

	public ResultDecrator(Object parameter, Object result, boolean success) {
		this.parameter = parameter;
		this.result = result;
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getParameter() {
		return parameter;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "success=" + success + ", result=" + result;
	}
}
