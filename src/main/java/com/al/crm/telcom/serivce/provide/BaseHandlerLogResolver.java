/*
 * Logs each service call's result at debug level after it runs, without changing the request or
 * the result.
 */
package com.al.crm.telcom.serivce.provide;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.httpservice.AbstractHandlerSupport;
import org.springframework.httpservice.HandlerLogResolver;
import org.springframework.httpservice.RequestFacade;
import org.springframework.httpservice.ResultDecrator;

/**
 * dhs框架运行结果事后日志登记者
 */
public class BaseHandlerLogResolver extends AbstractHandlerSupport implements HandlerLogResolver{
	private final Logger logger = LoggerFactory.getLogger(BaseHandlerLogResolver.class);

	@Override
	public void resolveLog(ResultDecrator result, RequestFacade requestFacade) {
		// The result object is rendered through its own toString, and only when debug logging is
		// on.
		logger.debug("服务提供调用结果：{}",result);

	}

}
