/*
 * Drives ServerInvokeAdapter and AsynProxyAdapter without a network. Direct checks the URL, the
 * body and the reply. Asyn runs in a Spring context whose asynClient bean stores each outgoing
 * envelope as a dom4j Document and answers with the static reply. Because proxy sets that reply
 * before each call, these static fields hold one call's state at a time.
 */
package com.al.crm.telcom.serivce.invoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.exception.BaseException;
import com.al.crm.asynframe.integration.IAsynClient;
import com.al.crm.telcom.MDA;
import com.al.crm.telcom.TestConfig;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class InvokeTest {

	public interface Api {
		String query(String order);

		String notify(String order);

		String cancel(String order);
	}

	/**
	 * The fixed transaction ID makes envelope values predictable. The result override adds got: to
	 * show that deserialization hands the reply text to result.
	 */
	public static class Direct extends ServerInvokeAdapter {
		@Override
		protected String getTransactionID() {
			return "0000000001";
		}

		@Override
		protected Object result(String result) {
			return "got:" + result;
		}
	}

	public static class Asyn extends AsynProxyAdapter {
		@Override
		protected String getTransactionID() {
			return "0000000001";
		}
	}

	/**
	 * Written by the test thread and read by the client lambda, holding the next reply and the
	 * last envelope sent.
	 */
	static String reply;
	static Document envelope;
	static GenericApplicationContext context;
	static Method query;
	static Method notify;

	@BeforeClass
	public static void setUp() throws Exception {
		TestConfig.load();
		query = Api.class.getMethod("query", String.class);
		notify = Api.class.getMethod("notify", String.class);
		context = new GenericApplicationContext();
		// Registered under the name asynClient, the same name the example uses; a reply that is
		// not well-formed XML fails here as IllegalStateException.
		context.registerBean("asynClient", IAsynClient.class, () -> (IAsynClient) request -> {
			try {
				envelope = DocumentHelper.parseText(request);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return reply;
		});
		context.registerBean(Asyn.class);
		context.refresh();
	}

	@AfterClass
	public static void tearDown() {
		context.close();
	}

	private static Object proxy(Method method, String answer) {
		reply = answer;
		return context.getBean(Asyn.class).proxy("order", method, new Object[] { "{\"orderId\":\"42\"}" });
	}

	@Test
	public void directCallBuildsUrlBodyAndReadsReply() {
		Direct direct = new Direct();
		Object[] params = { "{\"orderId\":\"42\"}" };
		assertEquals("http://order/order/query", direct.buildURL("order", query, params));
		assertEquals("{\"orderId\":\"42\"}", direct.serialization("order", query, params));
		assertEquals("got:{\"resultCode\":0}", direct.deserialization("order", String.class, String.class, "{\"resultCode\":0}"));
	}

	@Test
	public void directCallRules() throws Exception {
		Direct direct = new Direct();
		assertEquals("http://own/order/notify", direct.buildURL("order", notify, new Object[0]));
		assertEquals("{}", direct.serialization("order", notify, new Object[0]));

		Method cancel = Api.class.getMethod("cancel", String.class);
		// The config is keyed by the full Method.toString rather than by the name cancel, and
		// buildURL is still expected to find it.
		MDA.TELCOM_OPEN_METHOD_CONFIG.put(cancel.toString(), TestConfig.map("dstSys", "ORDER", "uri", "/order/cancel"));
		assertEquals("http://order/order/cancel", direct.buildURL("order", cancel, new Object[0]));
	}

	@Test
	public void asynCallSendsEnvelopeAndUnwrapsReply() {
		// Of the SvcCont children, only the first element is expected back, without surrounding
		// whitespace; the Other element is dropped.
		Object result = proxy(query, "<ContractRoot><SvcCont> <Reply><Id>42</Id></Reply><Other/></SvcCont></ContractRoot>");

		assertEquals("<Reply><Id>42</Id></Reply>", result);
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The ID is the CRM sysid of the configured domain, then today as yyyyMMdd, then the
		// adapter's 0000000001.
		assertEquals("6000010001" + today + "0000000001", envelope.valueOf("//TcpCont/TransactionID"));
		// The org IDs are the first six digits of each sysid: 6000010001 gives 600001, and ORDER's
		// 6100020001 gives 610002.
		assertEquals("600001", envelope.valueOf("//TcpCont/SrcOrgID"));
		assertEquals("S1", envelope.valueOf("//TcpCont/ServiceCode"));
		assertEquals("610002", envelope.valueOf("//TcpCont/DstOrgID"));
		assertEquals("{\"orderId\":\"42\"}", envelope.valueOf("//SvcCont"));
	}

	@Test
	public void asynCallRules() {
		// CDATA text is expected trimmed. notify's srcSys BILL sets SrcSysID, SrcOrgID 620003 and
		// the TransactionID prefix, while the sign stays CRM's.
		assertEquals("{\"resultCode\":0}", proxy(notify, "<ContractRoot><SvcCont><![CDATA[ {\"resultCode\":0} ]]></SvcCont></ContractRoot>"));
		assertEquals("6200030001", envelope.valueOf("//TcpCont/SrcSysID"));
		assertEquals("620003", envelope.valueOf("//TcpCont/SrcOrgID"));
		assertEquals("crm-sign", envelope.valueOf("//TcpCont/SrcSysSign"));
		assertTrue(envelope.valueOf("//TcpCont/TransactionID").startsWith("6200030001"));

		try {
			// A reply with no SvcCont is expected to raise BaseException carrying the RspDesc text
			// with its spaces trimmed.
			proxy(query, "<ContractRoot><TcpCont><Response><RspDesc> 服务不可用 </RspDesc></Response></TcpCont></ContractRoot>");
			fail("a reply without SvcCont is an error");
		} catch (BaseException e) {
			assertEquals("服务不可用", e.getMessage());
		}
	}
}
