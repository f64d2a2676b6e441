/*
 * A BaseException that also carries an optional wrap string beside the code and message; wrap
 * stays null unless it is passed to the three-argument constructor or set later.
 */
package com.al.crm.telcom.exception;

import com.al.common.exception.BaseException;

public class BusiWrapException extends BaseException{
	
	private static final long serialVersionUID = 4816001044730057946L;

	/** 异常消息包装体 */
	private String wrap = null;
	
	public BusiWrapException(int errorCode, String msg) {
		super(errorCode, msg);
	}
	
	public BusiWrapException(int errorCode, String msg,String wrap) {
		super(errorCode, msg);
		this.wrap = wrap;
	}

	public String getWrap() {
		return wrap;
	}

	public void setWrap(String wrap) {
		this.wrap = wrap;
	}

	
}
