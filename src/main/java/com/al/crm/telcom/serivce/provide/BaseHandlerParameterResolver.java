/*
 * Turns a raw request body into the input a service handler receives, after resetting per-thread
 * state. resolveParameter clears the thread-local cache and the routing context, records the
 * service name and method for routing, then uses isUseCsbProtocol to decide whether the body is a
 * CSB envelope. resolveCSBParameter unwraps envelope bodies with the DOM parser and stores the
 * transaction ID on the request. The SAX parser is a separate public entry point that this flow
 * does not call. Both parsers replace external entities with empty input.
 */
package com.al.crm.telcom.serivce.provide;

import com.al.common.exception.BaseException;
import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.telcom.routing.DBRoutingContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.httpservice.AbstractHandlerSupport;
import org.springframework.httpservice.HandlerParameterResolver;
import org.springframework.httpservice.RequestFacade;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * dhs框架请求入参解析者
 */
public class BaseHandlerParameterResolver extends AbstractHandlerSupport implements HandlerParameterResolver {

	/**
	 * Request attribute set to "1" for envelope requests; the result resolver only checks that it
	 * is present when deciding whether to wrap the reply.
	 */
	public static final String USE_CSB = "USE_CSB";
	public final String TAG_TRANSACTION_ID = "TransactionID";
	/**
	 * Includes the angle brackets because isUseCsbProtocol matches it as raw text, not as parsed
	 * XML.
	 */
	public final String TAG_TCPCONT = "<TcpCont>";
	public final String TAG_SVCCONT = "SvcCont";
	public final String NODE_TID_PATH = "//ContractRoot/TcpCont/TransactionID";
	public final String NODE_SVCCONT_PATH = "//ContractRoot/SvcCont";
	
	private static final String USE_CSB_VAL = "1";
	
	private final Logger logger = LoggerFactory.getLogger(BaseHandlerParameterResolver.class);

	/**
	 * Streams the body and keeps only the trimmed TransactionID and SvcCont text; a body that
	 * cannot be parsed throws instead of returning a partial result.
	 */
	public Parameter getParameterBySax(InputSource stream) throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance(); 
		SAXParser parser = factory.newSAXParser(); 
		
		final Parameter parameter = new Parameter();
		parser.parse(stream, new DefaultHandler(){
			private String preTag = null;

			//不解析外部实体
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
				return new InputSource(new StringReader(""));
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if(TAG_TRANSACTION_ID.equals(qName) || TAG_SVCCONT.equals(qName)) {
					preTag = qName;//将正在解析的标签名暂存于preTag
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Any closing tag clears the marker, so text after a nested child's end, or after
				// the tracked element, is not captured.
				preTag = null;
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Each text callback overwrites the field, so the stored value is the last chunk
				// seen while a tracked tag was open.
				if( TAG_TRANSACTION_ID.equals(preTag)) {
					String transactionId = new String(ch, start, length);
					parameter.setTransactionID(transactionId.trim());
				}else if(TAG_SVCCONT.equals(preTag)){
					String svccont = new String(ch, start, length);
					parameter.setContent(svccont.trim());
				}
			}
		});
		return parameter;
	}

	@SuppressWarnings("unchecked")
	public Parameter getParameterByDom(InputSource stream) throws DocumentException, UnsupportedEncodingException {
		Parameter parameter = new Parameter();
		SAXReader saxReader = new SAXReader();
		//不解析外部实体
		saxReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = saxReader.read(stream);
		parameter.setTransactionID(document.selectSingleNode(NODE_TID_PATH).getText().trim());
		Element ele = (Element)document.selectSingleNode(NODE_SVCCONT_PATH);
		// content() also returns text and whitespace nodes, so the loop skips them to find the
		// first element child; any later siblings are ignored.
		List<Node> subs = ele.content();
		int size = subs.size();
		Element subEle = null;
		for(int i=0; i<size; i++){
			Node sub = subs.get(i);
			if(sub.getNodeType() == Node.ELEMENT_NODE){
				subEle = (Element)sub;
				break;
			}
		}
		// With no element child, the trimmed text of SvcCont is used, e.g. <SvcCont> abc
		// </SvcCont> gives abc, while <SvcCont><Req/></SvcCont> gives <Req/>.
		if(subEle == null){
			parameter.setContent(ele.getTextTrim());
		}else{
			parameter.setContent(subEle.asXML().trim());
		}
		return parameter;
	}
	
	/**
	 * Detects the envelope by a plain substring search for <TcpCont>, so any body that contains
	 * that text is treated as an envelope; the debug log prints the raw body first.
	 */
	public boolean isUseCsbProtocol(String pdata,RequestFacade requestFacade){
		if(logger.isDebugEnabled()){
			String serviceName = (String)requestFacade.getAttribute("CO_DHS_SERVIER_NAME");
			String serviceMethod = (String)requestFacade.getAttribute("CO_DHS_SERVIER_METHOD");
			String serivceUrl = serviceName+"/"+serviceMethod;
			logger.debug("请求服务["+serivceUrl+"]原始入参：\n"+pdata);
		}
		boolean useCsb = pdata.indexOf(TAG_TCPCONT) != -1;
		if(useCsb){
			requestFacade.setAttribute(USE_CSB, USE_CSB_VAL);
		}
		return useCsb;
	}
	
	/**
	 * Per-thread cache and routing data are cleared before the new function name is set, so
	 * routing for this request does not start from values an earlier request left on the same
	 * thread.
	 */
	@Override
	public Object resolveParameter(Object object, RequestFacade requestFacade) {
		//请求之前添加初始化相关操作，如缓存的释放
		if(AbstractCacheForApp.getThreadLocalCache().get()!=null){
			AbstractCacheForApp.getThreadLocalCache().get().clear();
		}
		//清除上一次执行遗留数据路由信息
		DBRoutingContext.clear();
		// A null body becomes an empty string and is then handled as a non-envelope request.
		String pdata = "";
		if(object != null){
			pdata = object.toString();
		}
		//设置当前执行函数名称，作为数据路由依据之一
		String serviceName = (String)requestFacade.getAttribute("CO_DHS_SERVIER_NAME");
		String serviceMethod = (String)requestFacade.getAttribute("CO_DHS_SERVIER_METHOD");
		String serivceUrl = serviceName+"/"+serviceMethod;
		// The routing key joins service name and method with a slash, e.g. cust and query give
		// cust/query; a missing attribute appears as null in the text.
		DBRoutingContext.setFunctionName(serivceUrl);
		
		if(!isUseCsbProtocol(pdata, requestFacade)){
			return resolveParameter(pdata,pdata,requestFacade);
		}else{
			// For envelopes, only the SvcCont content reaches the handler; the untouched body is
			// still passed as the first argument, and the content is also kept in the inputParam
			// attribute.
			Parameter parameter = resolveCSBParameter(pdata,  requestFacade);
			if(parameter!=null){
				if(logger.isDebugEnabled()){
					logger.debug("拆包后入参："+parameter.getContent());					
				}
				requestFacade.setAttribute("inputParam", parameter.getContent());
				return resolveParameter(pdata,parameter.getContent(),requestFacade);
			}else{
				return null;				
			}
		}
	}
	/**
	 * Parses with the DOM reader and records the transaction ID as a request attribute, which the
	 * result resolver writes into the reply header.
	 */
	public Parameter resolveCSBParameter(String pdata,RequestFacade requestFacade) {
		StringReader reader = new StringReader(pdata);
		InputSource inputSource = new InputSource(reader);
		try {
			Parameter parameter = getParameterByDom(inputSource);
			requestFacade.setAttribute(TAG_TRANSACTION_ID, parameter.getTransactionID());
			return parameter;

		} catch (Exception e) {
			// Any parse or lookup failure, including a missing node, surfaces as a BaseException
			// that carries the cause.
			throw new BaseException("获取参数异常", e);
		}
	}

	/**
	 * Hook for converting the decoded input; as written, the value passes through unchanged.
	 */
	public Object resolveParameter(Object object) {
		return object;
	}

	/**
	 * The original body in param is ignored here; only the decoded inputParam reaches the
	 * single-argument hook.
	 */
	public Object resolveParameter(Object param, Object inputParam, RequestFacade requestFacade) {
		return resolveParameter(inputParam);
	}
}
