package com.al.crm.telcom.serivce.provide;

import com.al.common.exception.BaseException;
import com.al.crm.telcom.exception.BusiWrapException;

import org.codehaus.jackson.io.JsonStringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.httpservice.AbstractHandlerSupport;
import org.springframework.httpservice.HandlerExceptionResolver;

/**
 * dhs框架异常处理结果解析者
 */
public class BaseHandlerExceptionResolver extends AbstractHandlerSupport implements HandlerExceptionResolver{
	private final Logger logger = LoggerFactory.getLogger(BaseHandlerExceptionResolver.class);

	/**
	 * Returns the first BaseException found among the causes, else the last cause of the chain (the
	 * exception itself when it has no cause), and null only for a null exception.
	 */
	private Throwable getCause(Throwable exception){
		if (exception == null) {
			return null;
		}
		Throwable target = exception.getCause();
		if(target instanceof BaseException){
			return target;
		}
		if(target != null){
			return getCause( target );
		}
		return exception;
	}
	
	@Override
	public Object resolveException(Exception exception) {
		BaseException baseException = null ;
		Throwable target = getCause(exception);
		// A null here means there was no exception to examine, so the original one is used.
		if(target == null){
			target = exception;
		}
		//如果是抛出的业务接口异常，直接返回具体描述信息
		if(exception instanceof BusiWrapException){
			BusiWrapException busiWrap = (BusiWrapException)exception;
			// A wrapped reply goes back to the caller as is, without logging.
			if(busiWrap.getWrap() != null){
				return busiWrap.getWrap();
			}
			baseException = busiWrap;
		}else if (target instanceof BusiWrapException) {
			BusiWrapException busiWrap = (BusiWrapException)target;
			if(busiWrap.getWrap() != null){
				return busiWrap.getWrap();
			}
			baseException = busiWrap;
		}else if(exception instanceof BaseException){
			baseException = (BaseException)exception;
		}else if(target instanceof BaseException){
			baseException = (BaseException)target;
		}else{
			baseException = new BaseException("内部异常",exception);
		}
		
		logger.error("发生异常",baseException);
		// Fixed JSON text with the message escaped, e.g. id "E1" and message "m" give
		// {"resultCode":-1,"errorInstNbr":"E1","resultMsg":"[E1],m"}.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("\"resultCode\":-1,");
		buffer.append("\"errorInstNbr\":\"").append(baseException.getId()).append("\",");
		buffer.append("\"resultMsg\":\"[").append(baseException.getId());
		buffer.append("],").append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(baseException.getMessage()))).append("\"");
		buffer.append("}");
		return buffer.toString();
	}

}
