/*
 * Holds the two values taken from a CSB request envelope, the TcpCont TransactionID and the
 * SvcCont content, as ProviderTest's getParameterBySax check shows. Both stay null until set.
 */
package com.al.crm.telcom.serivce.provide;

/**
 * CSB请求拆包后的入参：事务id及服务内容
 */
public class Parameter {

	private String transactionID;

	private String content;

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
