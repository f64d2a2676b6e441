/*
 * Serializes a method call for a remote service and deserializes its reply, switching each method
 * between raw content and a CSB ContractRoot envelope. buildURL and serialization each look up the
 * method's configuration and store the CSB decision in the instance field isCSB. deserialization
 * reads that field, so it reads the reply according to whichever of those two calls ran last on
 * the same instance. In CSB mode the URL is the CSB host, the request wraps getContent in TcpCont
 * and SvcCont, and the reply's SvcCont yields its first child element or its text. Otherwise host
 * plus uri is used and the raw content and the raw reply pass through. Either way the reply goes
 * to the result hooks.
 */
package com.al.crm.telcom.serivce.invoke;

import com.al.angel.invoke.adapter.AbstractAdapter;
import com.al.common.context.PropertyHolder;
import com.al.common.exception.BaseException;
import com.al.crm.telcom.MDA;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public abstract class ServerInvokeAdapter extends AbstractAdapter {

	/**
	 * csb tcpCont事务id生成策略
	 * 
	 * @return String
	 */
	abstract protected String getTransactionID();

	/**
	 * 服务调用内容，可以针对各个服务通过重载进行定制
	 * 
	 * @param uri
	 * @param method
	 * @param parameters
	 * @return String
	 */
	protected String getContent(String uri, Method method, Object[] parameters) {
		if (parameters.length == 0) {
			return "{}";
		}
		return parameters[0].toString();
	}

	/**
	 * 
	 * 针对各个服务异化定制，可通过重载进行实现，默认交给result(String)处理
	 * 
	 * @param uri
	 * @param returnType
	 * @param returnGenericType
	 * @param result
	 * @return Object
	 */
	protected Object result(String uri, Class<?> returnType, Type returnGenericType, String result) {
		return result(result);
	}

	/**
	 * 
	 * 针对各个服务异化定制，可通过重载进行实现，默认原样返回
	 * 
	 * @param result
	 * @return Object
	 */
	protected Object result(String result) {
		return result;
	}

	/**
	 * csb协议使用标志
	 */
	private boolean isCSB = false;

	// 判断是否需要使用csb协议
	private void setIsCSB(Map<String, String> methodConfig) {
		// For example, a default of true with "isCSB"="false" gives false; if the global CSB
		// protocol switch is false, the result is false whatever the method entry says.
		boolean isCSB = MDA.TELCOM_OPEN_DEF_IS_CSB_MODEL;
		if (methodConfig.containsKey("isCSB")) {
			// parseBoolean gives true only for "true" in any letter case; any other value,
			// including an empty one, gives false.
			isCSB = Boolean.parseBoolean(methodConfig.get("isCSB"));
		}
		// csb协议并且，此服务可以使用csb协议
		isCSB = MDA.TELCOM_OPEN_CSB_PROTOCOL && isCSB;
		this.isCSB = isCSB;
	}

	private String getDomain() {
		return (String) PropertyHolder.getProperties("uniconfig.domain");
	}

	public String serialization(String uri, Method method, Object[] parameters) {
		// The lookup key is the full signature when configured, otherwise the simple name,
		// matching how buildURL finds the same entry.
		String methodName = MDA.TELCOM_OPEN_METHOD_CONFIG.containsKey(method.toString()) ? method.toString() : method
				.getName();
		Map<String, String> methodConfig = MDA.TELCOM_OPEN_METHOD_CONFIG.get(methodName);
		// 判断是否需要使用csb协议
		setIsCSB(methodConfig);

		if (isCSB) {
			// 构造文本
			StringBuffer sb = null;
			// 获取域名
			String domain = getDomain();

			String src_sys_id = null;
			if (methodConfig.containsKey("srcSys")) {
				src_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(methodConfig.get("srcSys")).get("sysid");
			} else {
				src_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(domain).get("sysid");
			}
			String src_sign_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(domain).get("sign");
			String dst_sys_id = MDA.TELCOM_OPEN_SYS_ID_MAP.get(methodConfig.get("dstSys")).get("sysid");
			Date date = new Date();
			sb = new StringBuffer();
			sb.append("<ContractRoot>");
			// -------tcpcont构建 Start-----------
			sb.append("<TcpCont>");
			// This header carries no PackageGroup or TotalPackageNum and uses the synchronous
			// service code and version keys.
			sb.append("<TransactionID>").append(src_sys_id).append(new SimpleDateFormat("yyyyMMdd").format(date))
					.append(getTransactionID()).append("</TransactionID>");
			sb.append("<ActionCode>").append(MDA.TELCOM_OPEN_CSB_REQUEST_ACTION_CODE).append("</ActionCode>");
			sb.append("<BusCode>").append(methodConfig.get("BusCode")).append("</BusCode>");
			sb.append("<ServiceCode>").append(methodConfig.get("SynServiceCode")).append("</ServiceCode>");
			sb.append("<ServiceContractVer>").append(methodConfig.get("SynServiceContractVer")).append(
					"</ServiceContractVer>");
			sb.append("<ServiceLevel>").append(MDA.TELCOM_OPEN_CSB_SERVICE_LEVEL).append("</ServiceLevel>");

			// The org ids are the first six characters of the system ids; an id shorter than six
			// characters makes substring throw.
			sb.append("<SrcOrgID>").append(src_sys_id.substring(0, 6)).append("</SrcOrgID>");
			sb.append("<SrcSysID>").append(src_sys_id).append("</SrcSysID>");
			sb.append("<SrcSysSign>").append(src_sign_id).append("</SrcSysSign>");
			sb.append("<DstOrgID>").append(dst_sys_id.substring(0, 6)).append("</DstOrgID>");

			sb.append("<DstSysID>").append(dst_sys_id).append("</DstSysID>");
			// ReqTime reuses the same Date as the transaction id, so both show the same day.
			sb.append("<ReqTime>").append(new SimpleDateFormat("yyyyMMddHHmmss").format(date)).append("</ReqTime>");
			sb.append("</TcpCont>");
			// -------tcpcont构建 End-----------
			// -------scvcont构建 Begin-----------
			sb.append("<SvcCont>").append(getContent(uri, method, parameters)).append("</SvcCont>");
			// -------scvcont构建 End-----------
			sb.append("</ContractRoot>");
			return sb.toString();

		} else {
			// Without CSB the request body is just the content, with no envelope.
			return getContent(uri, method, parameters);
		}
	}

	public Object deserialization(String uri, Class<?> returnType, Type returnGenericType, String code) {
		// This flag is the one set by the most recent buildURL or serialization call on this
		// instance.
		if (isCSB) {
			try {
				String result = code;
				// 返回的text
				StringReader reader = new StringReader(code);
				InputSource inputSource = new InputSource(reader);
				SAXReader saxReader = new SAXReader();
				// 禁止DOCTYPE，防止外部实体注入
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = saxReader.read(inputSource);
				// 获取返回值
				Element ele = (Element) document.selectSingleNode("//ContractRoot/SvcCont");
				if (ele != null) {
					// 应答文本
					List<Node> subs = ele.content();
					int size = subs.size();
					Element subEle = null;
					for (int i = 0; i < size; i++) {
						Node sub = subs.get(i);
						// The first child element is returned as XML. Otherwise the trimmed text is
						// returned.
						if (sub.getNodeType() == Node.ELEMENT_NODE) {
							subEle = (Element) sub;
							break;
						}
					}
					if (subEle == null) {
						result = ele.getTextTrim();
					} else {
						// For example, "<SvcCont> <x>1</x><y/></SvcCont>" returns "<x>1</x>", and
						// a SvcCont with only text returns that text trimmed.
						result = subEle.asXML().trim();
					}
					// 返回
					return result(uri, returnType, returnGenericType, result);
				}

				Element rspDescEle = (Element) document.selectSingleNode("//ContractRoot/TcpCont/Response/RspDesc");
				// 事务id
				Element tranEle = (Element) document.selectSingleNode("//ContractRoot/TcpCont/TransactionID");
				// The message has the form "CSB TransationId:<id> <description>".
				throw new BaseException(MDA.TELCOM_CSB_EXCEPTION_CODE, new StringBuilder("CSB TransationId:").append(
						tranEle.getText()).append(" ").append(rspDescEle.getTextTrim()).toString());
			} catch (Exception e) {
				throw new BaseException(MDA.TELCOM_CSB_EXCEPTION_CODE, "调用CSB发生异常", e);
			}
		}
		// Without CSB the raw reply goes straight to the result hooks.
		return result(uri, returnType, returnGenericType, code);
	}

	public String buildURL(String uri, Method method, Object[] parameters) {
		String methodName = MDA.TELCOM_OPEN_METHOD_CONFIG.containsKey(method.toString()) ? method.toString() : method
				.getName();
		Map<String, String> methodConfig = MDA.TELCOM_OPEN_METHOD_CONFIG.get(methodName);
		// 判断是否需要使用csb协议
		setIsCSB(methodConfig);

		if (isCSB) {
			// Every CSB method posts to the same host, and the entry's host and uri are not used.
			return MDA.TELCOM_OPEN_CSB_HOST;
		}
		// Host and uri are read from the entry matched above, the signature key when it exists.
		String host = null;
		// For example, host "hostA" and uri "/svc" give "hostA/svc"; String.valueOf turns a null
		// host into the text "null".
		if (methodConfig.containsKey("host")) {
			host = methodConfig.get("host");
		} else {
			host = MDA.TELCOM_OPEN_SYS_ID_MAP.get(methodConfig.get("dstSys")).get("host");
		}
		return new StringBuilder(String.valueOf(host))
				.append(methodConfig.get("uri")).toString();
	}
}
