/*
 * Post-processes a service result in two stages before it is returned. First, if the result text
 * looks like a business error structure in XML or JSON, it is parsed, tagged with the unique id of
 * a new WrappedInfoException, and logged. Then, if the parameter resolver marked the request as a
 * CSB envelope, the result is wrapped in a ContractRoot reply. That reply carries the stored
 * TransactionID, a fixed success header and the current time.
 */
package com.al.crm.telcom.serivce.provide;

import com.al.common.exception.WrappedInfoException;
import com.al.common.json.JsonConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonParser;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.httpservice.AbstractHandlerSupport;
import org.springframework.httpservice.HandlerResultResolver;
import org.springframework.httpservice.RequestFacade;
import org.springframework.httpservice.ResultDecrator;

/**
 * dhs框架运行结果解析者
 */
public class BasetHandlerResultResolver extends AbstractHandlerSupport implements HandlerResultResolver {
	
	/**
	 * Fixed pieces of the envelope reply; the header's response code is always 0000, whatever the
	 * body contains.
	 */
	private final String startXml = "<ContractRoot>";
	private final String headStartXml = "<TcpCont><ActionCode>1</ActionCode>";
	private final String responseXml = "<Response><RspType>0</RspType><RspCode>0000</RspCode><RspDesc>成功</RspDesc></Response>";
	private final String headEndtXml = "</TcpCont>";
	private final String endXml = "</ContractRoot>";

	private final Logger logger = LoggerFactory.getLogger(BasetHandlerResultResolver.class);

	/**
	 * Relies only on the attribute being present, which BaseHandlerParameterResolver sets when it
	 * finds <TcpCont> in the request.
	 */
	private boolean isUseCsbProtocol(RequestFacade requestFacade) {
		if (requestFacade.getAttribute(BaseHandlerParameterResolver.USE_CSB)!=null) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * paramObj is not used; every decision comes from the result and the request attributes.
	 */
	@Override
	public ResultDecrator resolveResult(ResultDecrator resultVisitor, Object paramObj, RequestFacade requestFacade) {
		return resolveCsbResult(resultVisitor, requestFacade);
	}

	public ResultDecrator resolveCsbResult(ResultDecrator resultVisitor, RequestFacade requestFacade) {
		// A failed call is logged with its service, parameter and result, but processing still
		// continues into the same rewriting below.
		if(!resultVisitor.isSuccess()){
			StringBuffer buffer = new StringBuffer();
			String serviceName = (String)requestFacade.getAttribute("CO_DHS_SERVIER_NAME");
			String serviceMethod = (String)requestFacade.getAttribute("CO_DHS_SERVIER_METHOD");
			buffer.append("处理服务["+serviceName+"/"+serviceMethod+"]失败:");
			logger.error(buffer.toString());
			logger.error("请求入参:"+resultVisitor.getParameter());
			logger.error("处理结果:"+resultVisitor.getResult());
		}
		//处理业务层异常结构体，将其转为统一的异常结构体 start
		Object objRes = resultVisitor.getResult();
		if(objRes!=null){
			String res = objRes.toString().trim();
			// Cheap substring checks pick candidates; only a resultCode of 1 (XML) or -1 (JSON)
			// then counts as an error structure.
			if(res.indexOf("</ERROR_CODE>")!=-1 || res.indexOf("\"errCode\"")!=-1 || res.indexOf("'errCode'")!=-1){
				try {
					String errorCode = null;  //异常编码
					String errorDesc = null;  //异常描述
					String stackInfo = null;  //异常堆栈信息
					WrappedInfoException wrappedInfoEx = null;
					// The format is chosen by the first character after trimming; a result
					// starting with anything else passes through unchanged.
					if(res.startsWith("<")){
						SAXReader saxReader = new SAXReader();
						Document document = saxReader.read(IOUtils.toInputStream(res, "UTF-8"));
						// If RESULT/RESULT_CODE or any error child is missing, getText on null
						// throws, and the catch below leaves the result as it was.
						String resultCode = document.selectSingleNode("//RESULT/RESULT_CODE").getText();
						if(resultCode!=null && resultCode.trim().equals("1")){ //是异常结构体
							errorCode = document.selectSingleNode("//RESULT/RESULT_CONTENT/ERROR_CODE").getText();  //异常编码
							errorDesc = document.selectSingleNode("//RESULT/RESULT_CONTENT/ERROR_DESC").getText();  //异常描述
							stackInfo = document.selectSingleNode("//RESULT/RESULT_CONTENT/RESULT_STACK_INFO").getText();  //异常堆栈信息
							wrappedInfoEx = new WrappedInfoException(errorCode,errorDesc,stackInfo);

							Element ele = (Element)document.selectSingleNode("//RESULT/RESULT_CONTENT");
							ele.addElement("ERROR_INST_NBR").setText(wrappedInfoEx.getId());   //将异常唯一标识Code设置到异常xml结构体的ERROR_INST_NBR标签中
							
							String xml = document.asXML();
							resultVisitor.setResult(xml);  //将异常结构体整个返回给调用方
						}
					}else if(res.startsWith("{")){
						JsonConverter jsonConverter = JsonConverter.buildNonDefaultConverter();
						jsonConverter.getMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);   //设置对json串可以进行单引号解析
						// Parsed as a plain Map; malformed text or a non-object value throws and
						// is logged below without changing the result.
						Map errorMap = jsonConverter.toBean(res, Map.class);
						Object resultCode = errorMap.get("resultCode");
						// Comparing toString matches both a numeric -1 and the string "-1".
						if(resultCode!=null && resultCode.toString().equals("-1")){ //是异常结构体
							errorCode = (String)errorMap.get("errCode");  //异常编码
							errorDesc = (String)errorMap.get("resultMsg");  //异常描述
							stackInfo = (String)errorMap.get("errorStack");  //异常堆栈信息
							wrappedInfoEx = new WrappedInfoException(errorCode,errorDesc,stackInfo);

							errorMap.put("errorInstNbr", wrappedInfoEx.getId()); //将异常唯一标识Code设置到异常json结构体的errorInstNbr属性中
							// The map is re-serialized, so the caller gets the same fields with
							// errorInstNbr added.
							resultVisitor.setResult(jsonConverter.toJson(errorMap));
						}
					}

					// Logs only when an error structure was found, including the instance id the
					// caller now sees in the result.
					if(wrappedInfoEx!=null){
						logger.error("业务层返回异常协议:异常编码["+ errorCode +"]，异常描述["+ errorDesc +"]，异常唯一实例编码["+ wrappedInfoEx.getId() +"]",wrappedInfoEx);
					}

				} catch (Exception e) {
					logger.error("解析返回的异常结果dom时异常",e);
				}
			}
		}
		//处理业务层异常结构体，将其转为统一的异常结构体 end
		
		//如果不是csb方式调用，直接返回原始结果
		if(!isUseCsbProtocol(requestFacade)){
			// Non-envelope callers receive the result in its own format, possibly rewritten above.
			return resultVisitor;
		}else{
			StringBuilder sbuilder = new StringBuilder();
			sbuilder.append(startXml).append(headStartXml);
			// The ID comes from the attribute set by resolveCSBParameter; if it is absent, the
			// text null is written.
			sbuilder.append("<TransactionID>").append(requestFacade.getAttribute("TransactionID")).append("</TransactionID>");

			// A new formatter is built on each call and gives a 14-digit local time from year to
			// seconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String time = dateFormat.format(new Date());
			sbuilder.append("<RspTime>").append(time).append("</RspTime>");

			sbuilder.append(responseXml).append(headEndtXml);
			// The result goes in as CDATA, so XML or JSON text needs no escaping; a null result
			// becomes the text null.
			sbuilder.append("<SvcCont><![CDATA[");
			// A "]]>" inside the result is split across two sections so the outer one stays whole.
			sbuilder.append(String.valueOf(resultVisitor.getResult()).replace("]]>", "]]]]><![CDATA[>"));
			sbuilder.append("]]></SvcCont>");
			sbuilder.append(endXml);
			// The same ResultDecrator is returned, with its result replaced by the envelope.
			resultVisitor.setResult(sbuilder.toString());
			return resultVisitor;
		}
	}

}
