/*
 * Sends a method call as a CSB ContractRoot XML envelope through the asynchronous client bean
 * "asynClient" and turns the reply back into a return value. proxy finds the method's
 * configuration and resolves the source and destination system ids from the system map. It builds
 * a TcpCont header and a SvcCont body from getContent, invokes the client, and parses the reply.
 * Subclasses must supply getTransactionID, and they can override getContent and the result hooks
 * to shape the request body and convert the extracted reply. When the reply has no SvcCont, a
 * BaseException carrying the RspDesc text is thrown.
 */
package com.al.crm.telcom.serivce.invoke;

import com.al.angel.invoke.adapter.ProxyAdapter;
import com.al.common.context.PropertyHolder;
import com.al.common.exception.BaseException;
import com.al.crm.asynframe.integration.IAsynClient;
import com.al.crm.telcom.MDA;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.context.ApplicationContextAware;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class AsynProxyAdapter extends ProxyAdapter implements ApplicationContextAware {

	/**
	 * Supplies only the trailing part of the transaction id; proxy prefixes it with the source
	 * system id and the request date.
	 */
	abstract protected String getTransactionID();

	/**
	 * The default body is "{}" when there are no arguments, otherwise the first argument's
	 * toString(); any further arguments are ignored.
	 */
	protected String getContent(String uri, Method method, Object[] parameters) {
		if (parameters.length == 0) {
			return "{}";
		}
		return parameters[0].toString();
	}

	/**
	 * Hook that receives the reflected return type; the default ignores the type and delegates to
	 * result(String), which returns the text unchanged.
	 */
	protected Object result(String uri, Class<?> returnType, Type returnGenericType, String result) {
		return result(result);
	}

	protected Object result(String result) {
		return result;
	}

	private String getDomain() {
		return (String) PropertyHolder.getProperties("uniconfig.domain");
	}

	public Object proxy(String uri, Method method, Object[] parameters) {
		// The full Method.toString() signature is tried first and the simple name second, so
		// overloaded methods can be configured separately while the others share one entry.
		String methodName = MDA.TELCOM_OPEN_METHOD_CONFIG.containsKey(method.toString()) ? method.toString() : method
				.getName();
		Map<String, String> methodConfig = MDA.TELCOM_OPEN_METHOD_CONFIG.get(methodName);

		// 构造文本
		StringBuffer sb = null;
		Date date = new Date();
		String domain = getDomain();

		String src_sys_id = null;
		// "srcSys" overrides only the source system id. The signature always comes from the
		// current domain's entry.
		if (methodConfig.containsKey("srcSys")) {
			src_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(methodConfig.get("srcSys")).get("sysid");
		} else {
			src_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(domain).get("sysid");
		}
		String src_sign_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(domain).get("sign");
		String dst_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(methodConfig.get("dstSys")).get("sysid");

		// The transaction id is the source sysid followed by the yyyyMMdd date and the subclass
		// suffix; the same value is written as PackageGroup.
		String transactionId = new StringBuilder(String.valueOf(src_sys_id))
				.append(new SimpleDateFormat("yyyyMMdd").format(date)).append(getTransactionID()).toString();
		sb = new StringBuffer();
		sb.append("<ContractRoot>");
		sb.append("<TcpCont>");
		sb.append("<TransactionID>").append(transactionId).append("</TransactionID>");
		sb.append("<PackageGroup>").append(transactionId).append("</PackageGroup>");
		sb.append("<TotalPackageNum>").append(MDA.TELCOM_OPEN_CSB_TOTAL_PACKAGE_NUM).append("</TotalPackageNum>");
		sb.append("<ActionCode>").append(MDA.TELCOM_OPEN_CSB_REQUEST_ACTION_CODE).append("</ActionCode>");
		sb.append("<BusCode>").append(methodConfig.get("BusCode")).append("</BusCode>");
		sb.append("<ServiceCode>").append(methodConfig.get("AsynServiceCode")).append("</ServiceCode>");
		sb.append("<ServiceContractVer>").append(methodConfig.get("AsynServiceContractVer")).append(
				"</ServiceContractVer>");
		sb.append("<ServiceLevel>").append(MDA.TELCOM_OPEN_CSB_SERVICE_LEVEL).append("</ServiceLevel>");

		// The org ids are the first six characters of the system ids, so an id shorter than six
		// characters makes substring throw StringIndexOutOfBoundsException.
		sb.append("<SrcOrgID>").append(src_sys_id.substring(0, 6)).append("</SrcOrgID>");
		sb.append("<SrcSysID>").append(src_sys_id).append("</SrcSysID>");
		sb.append("<SrcSysSign>").append(src_sign_id).append("</SrcSysSign>");
		sb.append("<DstOrgID>").append(dst_sys_id.substring(0, 6)).append("</DstOrgID>");
		sb.append("<DstSysID>").append(dst_sys_id).append("</DstSysID>");
		// ReqTime formats a new Date rather than the one used in the transaction id.
		sb.append("<ReqTime>").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("</ReqTime>");
		sb.append("</TcpCont>");
		// The content is appended as-is, without escaping, so it has to be XML-safe to keep the
		// envelope parseable.
		sb.append("<SvcCont>").append(getContent(uri, method, parameters)).append("</SvcCont>");
		sb.append("</ContractRoot>");

		// 调用异步服务
		IAsynClient client = (IAsynClient) getBean("asynClient");
		String returnValue = (String) client.invoke(sb.toString());
		String result = returnValue;
		// 解析返回
		// 返回的text
		StringReader reader = new StringReader(returnValue);
		InputSource inputSource = new InputSource(reader);
		SAXReader saxReader = new SAXReader();
		Document document = null;
		try {
			// 禁止DOCTYPE，防止外部实体注入
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = saxReader.read(inputSource);
		} catch (DocumentException e) {
			throw new BaseException(MDA.TELCOM_CSB_EXCEPTION_CODE, "调用CSB发生异常", e);
		} catch (SAXException e) {
			throw new BaseException(MDA.TELCOM_CSB_EXCEPTION_CODE, "调用CSB发生异常", e);
		}
		// 获取返回值
		Element ele = (Element) document.selectSingleNode("//ContractRoot/SvcCont");
		if (ele != null) {
			// 应答文本
			List<Node> subs = ele.content();
			int size = subs.size();
			Element subEle = null;
			for (int i = 0; i < size; i++) {
				Node sub = subs.get(i);
				// Only the first child element is kept. Without one, the trimmed text of SvcCont
				// is returned.
				if (sub.getNodeType() == Node.ELEMENT_NODE) {
					subEle = (Element) sub;
					break;
				}
			}
			if (subEle == null) {
				result = ele.getTextTrim();
			} else {
				// For example, "<SvcCont> <a>1</a><b/></SvcCont>" yields "<a>1</a>", and the later
				// sibling b is dropped.
				result = subEle.asXML().trim();
			}
			// 返回
			return result(uri, method.getReturnType(), method.getGenericReturnType(), result);
		}

		// Reached only when the reply has no SvcCont; the error message is the response
		// description text.
		Element rspDescEle = (Element) document.selectSingleNode("//ContractRoot/TcpCont/Response/RspDesc");
		throw new BaseException(MDA.TELCOM_CSB_EXCEPTION_CODE, rspDescEle.getTextTrim());
	}
}
