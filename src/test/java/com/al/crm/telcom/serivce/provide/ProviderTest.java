/*
 * Tests the four provider resolvers one at a time, with request attributes standing for service
 * order and method query. The parameter resolver has to run on the same request before the result
 * resolver, because it records the TransactionID and the USE_CSB flag that decide whether a reply
 * is wrapped back into a CSB envelope. It also sets the function name on this thread's
 * DBRoutingContext, which is why tests clear that context at the end.
 */
package com.al.crm.telcom.serivce.provide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.exception.BaseException;
import com.al.common.json.JsonConverter;
import com.al.crm.nosql.cache.AbstractCacheForApp;
import com.al.crm.telcom.exception.BusiWrapException;
import com.al.crm.telcom.routing.DBRoutingContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.springframework.httpservice.RequestFacade;
import org.springframework.httpservice.ResultDecrator;
import org.xml.sax.InputSource;

public class ProviderTest {

	/**
	 * The padded TransactionID and SvcCont content test trimming, and the trailing Other element
	 * tests that only the first element is kept.
	 */
	static final String ELEMENT_ENVELOPE = "<ContractRoot><TcpCont><TransactionID> T1 </TransactionID></TcpCont>"
			+ "<SvcCont> <Order><Id>42</Id></Order><Other/></SvcCont></ContractRoot>";
	static final String TEXT_ENVELOPE = "<ContractRoot><TcpCont><TransactionID>T1</TransactionID></TcpCont>"
			+ "<SvcCont><![CDATA[ {\"orderId\":\"42\"} ]]></SvcCont></ContractRoot>";

	private final BaseHandlerParameterResolver parameterResolver = new BaseHandlerParameterResolver();
	private final BasetHandlerResultResolver resultResolver = new BasetHandlerResultResolver();
	private final BaseHandlerExceptionResolver exceptionResolver = new BaseHandlerExceptionResolver();

	static RequestFacade request() {
		RequestFacade request = new RequestFacade();
		request.setAttribute("CO_DHS_SERVIER_NAME", "order");
		request.setAttribute("CO_DHS_SERVIER_METHOD", "query");
		return request;
	}

	/**
	 * Runs only the result resolver; the request decides whether the reply is wrapped.
	 */
	private Object resolve(String result, RequestFacade request) {
		return resultResolver.resolveResult(new ResultDecrator("in", result, true), "in", request).getResult();
	}

	@Test
	public void csbRequestIsUnwrappedAndItsStateReset() {
		// A stale entry placed in the thread-local cache is expected to be gone after
		// resolveParameter.
		Map<String, Object> cache = new HashMap<String, Object>();
		cache.put("stale", "value");
		AbstractCacheForApp.getThreadLocalCache().set(cache);
		RequestFacade request = request();

		assertEquals("<Order><Id>42</Id></Order>", parameterResolver.resolveParameter(ELEMENT_ENVELOPE, request));
		assertEquals("T1", request.getAttribute("TransactionID"));
		assertEquals("<Order><Id>42</Id></Order>", request.getAttribute("inputParam"));
		assertEquals("1", request.getAttribute(BaseHandlerParameterResolver.USE_CSB));
		assertTrue(cache.isEmpty());
		// The function name is the service and method joined by a slash.
		assertEquals("order/query", DBRoutingContext.getFunctionName());
		DBRoutingContext.clear();
	}

	@Test
	public void parameterRules() throws Exception {
		assertEquals("{\"orderId\":\"42\"}", parameterResolver.resolveParameter(TEXT_ENVELOPE, request()));

		RequestFacade plain = request();
		// A body that is not an envelope comes back unchanged, and the request stays unmarked.
		assertEquals("<Order/>", parameterResolver.resolveParameter("<Order/>", plain));
		assertNull(plain.getAttribute(BaseHandlerParameterResolver.USE_CSB));

		try {
			// Renaming the tag removes the TransactionID, which is expected to be refused.
			parameterResolver.resolveParameter(TEXT_ENVELOPE.replace("TransactionID", "Other"), request());
			fail("an envelope without TransactionID is refused");
		} catch (BaseException expected) {
		}

		Parameter bySax = parameterResolver.getParameterBySax(new InputSource(new StringReader(TEXT_ENVELOPE)));
		assertEquals("T1", bySax.getTransactionID());
		assertEquals("{\"orderId\":\"42\"}", bySax.getContent());
		DBRoutingContext.clear();
	}

	@Test
	public void csbReplyIsStampedAndWrapped() throws Exception {
		RequestFacade request = request();
		parameterResolver.resolveParameter(TEXT_ENVELOPE, request);
		// For this resultCode -1 reply the expected envelope has ActionCode 1, the request's
		// TransactionID, a 14-digit RspTime and the body in CDATA, and the body gains an
		// errorInstNbr.
		String reply = (String) resolve("{\"resultCode\":-1,\"errCode\":\"E1\",\"resultMsg\":\"m\"}", request);

		assertTrue(reply, reply.matches("<ContractRoot><TcpCont><ActionCode>1</ActionCode><TransactionID>T1</TransactionID>"
				+ "<RspTime>\\d{14}</RspTime>.*</TcpCont><SvcCont><!\\[CDATA\\[.*\\]\\]></SvcCont></ContractRoot>"));
		Map<?, ?> body = new JsonConverter().toBean(DocumentHelper.parseText(reply).valueOf("//SvcCont"), Map.class);
		assertNotNull(body.get("errorInstNbr"));
		// Content that already holds a CDATA section cannot sit inside another one as it is, since
		// its ]]> would end the outer section. The test expects it to parse back unchanged.
		String cdata = "<Stack><![CDATA[at a]]></Stack>";
		assertEquals(cdata, DocumentHelper.parseText((String) resolve(cdata, request)).valueOf("//SvcCont"));
		DBRoutingContext.clear();
	}

	@Test
	public void resultRules() throws Exception {
		// An XML error result with RESULT_CODE 1 is expected to gain ERROR_INST_NBR and to keep
		// its non-ASCII text.
		String xml = (String) resolve("<RESULT><RESULT_CODE>1</RESULT_CODE><RESULT_CONTENT><ERROR_CODE>E1</ERROR_CODE>"
				+ "<ERROR_DESC>失败</ERROR_DESC><RESULT_STACK_INFO>s</RESULT_STACK_INFO></RESULT_CONTENT></RESULT>", request());
		assertTrue(DocumentHelper.parseText(xml).valueOf("//RESULT_CONTENT/ERROR_INST_NBR").length() > 0);
		assertTrue(xml.contains("失败"));

		// JSON with single quotes is still read as an error and gains errorInstNbr.
		String json = (String) resolve("{'resultCode':'-1','errCode':'E1','resultMsg':'m'}", request());
		assertNotNull(new JsonConverter().toBean(json, Map.class).get("errorInstNbr"));

		// A success reply, and XML without RESULT_CODE, come back unchanged.
		String success = "{\"resultCode\":0,\"errCode\":\"\"}";
		assertEquals(success, resolve(success, request()));
		String broken = "<RESULT><ERROR_CODE>E1</ERROR_CODE></RESULT>";
		assertEquals(broken, resolve(broken, request()));
	}

	@Test
	public void exceptionAnswersWrapOrJsonError() {
		BaseException biz = new BaseException(11001, "biz", new IllegalStateException());
		// The instance number is the exception's id, and the message is that id in brackets, a
		// comma, then the text.
		String expected = "{\"resultCode\":-1,\"errorInstNbr\":\"" + biz.getId() + "\",\"resultMsg\":\"[" + biz.getId() + "],biz\"}";
		assertEquals(expected, exceptionResolver.resolveException(biz));
		// The BaseException is also found two causes deep.
		assertEquals(expected, exceptionResolver.resolveException(new RuntimeException(new RuntimeException(biz))));
		// Quotes, a backslash and a newline must be escaped so the JSON reply parses back to the
		// same message.
		BaseException quoted = new BaseException(11001, "say \"no\"\\\n");
		Map<?, ?> reply = new JsonConverter().toBean((String) exceptionResolver.resolveException(quoted), Map.class);
		assertEquals("[" + quoted.getId() + "],say \"no\"\\\n", reply.get("resultMsg"));
	}

	@Test
	public void exceptionRules() {
		// A BusiWrapException, directly or as a cause, is answered with its wrapped text.
		BusiWrapException wrapped = new BusiWrapException(11001, "biz", "<wrap/>");
		assertEquals("<wrap/>", exceptionResolver.resolveException(wrapped));
		assertEquals("<wrap/>", exceptionResolver.resolveException(new RuntimeException(wrapped)));
		// Any other exception gets the fixed message, and the \1 backreference checks that the
		// same id fills both places.
		String internal = (String) exceptionResolver.resolveException(new IllegalStateException(new RuntimeException()));
		assertTrue(internal, internal.matches("\\{\"resultCode\":-1,\"errorInstNbr\":\"(\\w+)\",\"resultMsg\":\"\\[\\1\\],内部异常\"}"));
	}

	@Test
	public void resultIsWrittenToTheDebugLog() throws Exception {
		// Swaps in a capture stream for System.err, where the SLF4J simple logger writes, and
		// restores it in finally even if resolveLog throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			new BaseHandlerLogResolver().resolveLog(new ResultDecrator("in", "order 42 accepted", true), request());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString("UTF-8").contains("order 42 accepted"));
	}
}
