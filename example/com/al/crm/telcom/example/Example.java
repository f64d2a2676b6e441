/*
 * Runs the library end to end in one process. It fills the static MDA config maps and serves
 * /{service}/{method} on a local HTTP server through the four provider resolvers. It then calls
 * that server as a consumer, once directly and once through a CSB envelope, and finally picks a
 * data source, an MQ broker and a Redis host by routing id. On the provider side a request goes
 * parameter resolver, orderService, result resolver, log resolver, and the exception resolver
 * takes over on any throw. Config is loaded first because the consumer URLs and all routes come
 * from it.
 */
package com.al.crm.telcom.example;

import com.al.common.json.JsonConverter;
import com.al.crm.asynframe.integration.IAsynClient;
import com.al.crm.telcom.MDA;
import com.al.crm.telcom.UniqueHashMap;
import com.al.crm.telcom.exception.BusiWrapException;
import com.al.crm.telcom.pool.MQConnectionPool;
import com.al.crm.telcom.pool.RedisConnectionPool;
import com.al.crm.telcom.routing.DBRoutingContext;
import com.al.crm.telcom.routing.DBRoutingStrategy;
import com.al.crm.telcom.routing.MQRoutingContext;
import com.al.crm.telcom.routing.MQRoutingStrategy;
import com.al.crm.telcom.routing.RedisRoutingContext;
import com.al.crm.telcom.routing.RedisRoutingStrategy;
import com.al.crm.telcom.serivce.invoke.AsynProxyAdapter;
import com.al.crm.telcom.serivce.invoke.ServerInvokeAdapter;
import com.al.crm.telcom.serivce.provide.BaseHandlerExceptionResolver;
import com.al.crm.telcom.serivce.provide.BaseHandlerLogResolver;
import com.al.crm.telcom.serivce.provide.BaseHandlerParameterResolver;
import com.al.crm.telcom.serivce.provide.BasetHandlerResultResolver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.io.IOUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.httpservice.RequestFacade;
import org.springframework.httpservice.ResultDecrator;

import redis.clients.jedis.Jedis;

/**
 * Plays the hosts' part (platform config, HTTP service framework, remote-call framework) and runs
 * each job of the library once.
 */
public class Example {

	/** The interface whose methods the remote-call framework hands to the adapters. */
	public interface OrderApi {
		/**
		 * No class implements this; only its reflected Method is handed to the adapters, which
		 * find its config under the key query.
		 */
		String query(String order);
	}

	/**
	 * Direct-call consumer whose transaction IDs come from a per-instance counter.
	 */
	public static class DirectAdapter extends ServerInvokeAdapter {
		private final AtomicLong sequence = new AtomicLong();

		@Override
		protected String getTransactionID() {
			// Counts from 1 and zero-pads to ten digits, so the first call gets 0000000001 and the
			// twelfth 0000000012. The AtomicLong keeps IDs distinct when threads share one
			// adapter.
			return String.format("%010d", sequence.incrementAndGet());
		}
	}

	/**
	 * Async consumer with the same counter. InvokeTest expects the envelope's TransactionID to be
	 * the sysid, then the day as yyyyMMdd, then this value.
	 */
	public static class AsynAdapter extends AsynProxyAdapter {
		private final AtomicLong sequence = new AtomicLong();

		@Override
		protected String getTransactionID() {
			return String.format("%010d", sequence.incrementAndGet());
		}
	}

	/** The example's service: answers an order's status, computed from the request. */
	static String orderService(String input) {
		// Blank input is parsed as {}, so an empty body still gives a map, one with no orderId.
		Map<?, ?> order = JsonConverter.buildNonDefaultConverter().toBean(input.trim().isEmpty() ? "{}" : input, Map.class);
		Object orderId = order.get("orderId");
		if (orderId == null) {
			// A missing orderId is answered as an ordinary result with resultCode -1. The result
			// resolver then handles it like any other error reply.
			return "{\"resultCode\":-1,\"errCode\":\"ORD-001\",\"resultMsg\":\"orderId is empty\",\"errorStack\":\"\"}";
		}
		// Only the string "0" is reserved. The exception carries its own reply body, and
		// ProviderTest expects the exception resolver to return that body unchanged.
		if ("0".equals(orderId)) {
			throw new BusiWrapException(11001, "order 0 is reserved", "{\"resultCode\":1,\"resultMsg\":\"order 0 is reserved\"}");
		}
		return "{\"resultCode\":0,\"orderId\":\"" + orderId + "\",\"status\":\"order " + orderId + " accepted\"}";
	}

	static { // before the resolvers' loggers are made
		// Static initialisers run in textual order, so this SLF4J simple-logger level is set
		// before the four resolver fields below are constructed.
		System.setProperty("org.slf4j.simpleLogger.log." + BaseHandlerLogResolver.class.getName(), "debug");
	}

	/**
	 * One instance of each resolver is shared by every request the server handles.
	 */
	private static final BaseHandlerParameterResolver PARAMETER_RESOLVER = new BaseHandlerParameterResolver();
	private static final BasetHandlerResultResolver RESULT_RESOLVER = new BasetHandlerResultResolver();
	private static final BaseHandlerLogResolver LOG_RESOLVER = new BaseHandlerLogResolver();
	private static final BaseHandlerExceptionResolver EXCEPTION_RESOLVER = new BaseHandlerExceptionResolver();

	/** What the HTTP service framework does for one request on /{service}/{method}. */
	static String serve(String path, String body) {
		// A path of /order/query splits into "", "order" and "query", so parts[1] is the service
		// and parts[2] the method. The path needs both segments, because they are read before the
		// try.
		String[] parts = path.split("/");
		RequestFacade request = new RequestFacade();
		request.setAttribute("CO_DHS_SERVIER_NAME", parts[1]);
		request.setAttribute("CO_DHS_SERVIER_METHOD", parts[2]);
		try {
			// A CSB envelope is unwrapped to its SvcCont content and the request is marked, while
			// a plain body comes back as it is. The returned value is what orderService receives.
			Object param = PARAMETER_RESOLVER.resolveParameter(body, request);
			ResultDecrator result = new ResultDecrator(param, orderService(String.valueOf(param)), true);
			// Needs the same request the parameter resolver marked, because its attributes decide
			// whether the reply is wrapped back into a CSB envelope.
			RESULT_RESOLVER.resolveResult(result, param, request);
			LOG_RESOLVER.resolveLog(result, request);
			return String.valueOf(result.getResult());
		} catch (Exception e) {
			// Any exception from the three steps above becomes the reply text, so the server never
			// propagates a failure to the client.
			return String.valueOf(EXCEPTION_RESOLVER.resolveException(e));
		}
	}

	/**
	 * Sends body as UTF-8 and returns the reply as UTF-8 text. Any IOException, including an error
	 * status on reading, becomes an IllegalStateException naming the URL.
	 */
	static String post(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			// Without doOutput the connection would refuse getOutputStream.
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("POST " + url + " failed", e);
		}
	}

	/**
	 * Reads the arguments as key, value pairs in order. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last key.
	 */
	private static UniqueHashMap<String, String> map(String... keyValues) {
		UniqueHashMap<String, String> map = new UniqueHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void main(String[] args) throws Exception {
		// Port 0 takes any free port; the real port is read back so the config hosts below point
		// at this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String host = "http://127.0.0.1:" + server.getAddress().getPort();

		// 1. Config, as the platform loads it
		System.setProperty("uniconfig.domain", "CRM");
		// Both systems point at this server, so whichever one a method targets, the call lands on
		// the handler registered below.
		MDA.TELCOM_OPEN_SYS_ID_MAP.put("CRM", map("sysid", "6000010001", "sign", "crm-sign", "host", host));
		MDA.TELCOM_OPEN_SYS_ID_MAP.put("ORDER", map("sysid", "6100020001", "sign", "order-sign", "host", host));
		MDA.TELCOM_OPEN_METHOD_CONFIG.put("query", map("dstSys", "CRM", "uri", "/order/query"));
		// Two entries are put under query; this later one names ORDER and adds the bus and async
		// service codes that the CSB envelope uses.
		MDA.TELCOM_OPEN_METHOD_CONFIG.put("query", map("dstSys", "ORDER", "uri", "/order/query",
				"BusCode", "BUS0001", "AsynServiceCode", "SVC0001", "AsynServiceContractVer", "SVC000120260101"));
		Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();
		groups.put("g1", map("ds1", "crmDs1", "ds2", "crmDs2"));
		groups.put("g2", map("ds1", "crmDs3"));
		MDA.TELCOM_DB_GROUP.put("CRM", groups);
		// A routing id resolves to a group.ds pair, for example areaId_83201 to g1.ds2, which the
		// groups above name crmDs2.
		MDA.TELCOM_DB_ROUTING_MAPPING.put("CRM", map("areaId_83201", "g1.ds2", "areaId_832", "g2.ds1", "default", "g1.ds1"));
		MDA.TELCOM_FUNCTION_ROUTING_MAPPING.put("CRM", map("order/report", "ds2"));
		MDA.TELCOM_MQ_ROUTING_MAPPING.put("CRM", map("areaId_832", "mq1"));
		MDA.TELCOM_REDIS_ROUTING_MAPPING.put("CRM", map("areaId_832", "redis1"));
		System.out.println("1. config: method query -> " + MDA.TELCOM_OPEN_METHOD_CONFIG.get("query"));

		// 2. Provider
		server.createContext("/", (HttpExchange exchange) -> {
			// Every path goes to serve, which answers with status 200 even for error replies.
			String reply = serve(exchange.getRequestURI().getPath(), IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// The exact byte length must be sent before the body is opened; bytes.length is the
			// UTF-8 length, not the string length.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("2. provider: serving on " + host);

		// 3. Consumer, direct call: the remote-call framework's part
		Method query = OrderApi.class.getMethod("query", String.class);
		// One adapter serves all three calls, so they get transaction IDs 1, 2 and 3.
		DirectAdapter direct = new DirectAdapter();
		for (String order : Arrays.asList("{\"orderId\":\"42\"}", "", "{\"orderId\":\"0\"}")) {
			// The three orders exercise the accepted, missing-orderId and reserved-order branches
			// of orderService; the empty one is sent with no parameter at all.
			Object[] params = order.isEmpty() ? new Object[0] : new Object[] { order };
			String url = direct.buildURL("order", query, params);
			String reply = post(url, direct.serialization("order", query, params));
			// The return type and generic return type are passed so the reply text can be turned
			// into the method's declared result.
			Object result = direct.deserialization("order", query.getReturnType(), query.getGenericReturnType(), reply);
			System.out.println("3. direct call " + url + " " + Arrays.toString(params) + " -> " + result);
		}

		// 4. Consumer, async call in a CSB envelope through the "asynClient" bean
		GenericApplicationContext context = new GenericApplicationContext();
		// The async client bean is a lambda that posts each CSB envelope to the provider and
		// returns the raw reply text for the adapter to unwrap.
		context.registerBean("asynClient", IAsynClient.class, () -> (IAsynClient) envelope -> post(host + "/order/query", envelope));
		context.registerBean("orderProxy", AsynAdapter.class);
		// Beans only exist after refresh, so getBean below depends on this call.
		context.refresh();
		Object asynResult = context.getBean(AsynAdapter.class).proxy("order", query, new Object[] { "{\"orderId\":\"77\"}" });
		System.out.println("4. async CSB call -> " + asynResult);
		context.close();

		// 5. DB routing
		DBRoutingStrategy dbStrategy = new DBRoutingStrategy();
		// With the maps above these give crmDs2 through areaId_83201, crmDs3 through areaId_832,
		// and crmDs1 through default.
		for (String routingId : Arrays.asList("8320101", "8329901", "8510001")) {
			DBRoutingContext.setRoutingId(routingId);
			System.out.println("5. DB routing id " + routingId + " -> " + dbStrategy.getCurrentDataSourceName());
		}
		// The routing id 8510001 is still set on this thread; adding the function name routes to
		// ds2, which RoutingTest expects to be crmDs2.
		DBRoutingContext.setFunctionName("order/report");
		System.out.println("5. DB routing id 8510001, function order/report -> " + dbStrategy.getCurrentDataSourceName());
		// The routing context is per thread, so it is cleared before later work on this thread
		// could reuse a stale id.
		DBRoutingContext.clear();

		// 6. MQ on an embedded broker
		List<Map<String, String>> brokers = Collections.singletonList(
				map("hostId", "mq1", "brokerURL", "vm://localhost?broker.persistent=false", "maximumActive", "10"));
		MQConnectionPool mqPool = new MQConnectionPool(brokers);
		mqPool.start();
		mqPool.setRoutingStrategy((Class) MQRoutingStrategy.class);
		// TestConfig and the maps above route 832 to host mq1, the only broker configured.
		MQRoutingContext.setName("832");
		Connection connection = mqPool.getConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("crm.telcom.example");
		// The consumer is created before the send so the message is queued for it. receive waits
		// up to five seconds and yields null on timeout, which would fail at getText.
		MessageConsumer consumer = session.createConsumer(queue);
		session.createProducer(queue).send(session.createTextMessage("order 42 accepted"));
		System.out.println("6. MQ route 832 -> received: " + ((TextMessage) consumer.receive(5000)).getText());
		connection.close();
		mqPool.stop();

		// 7. Redis
		List<Map<String, String>> redisHosts = Collections.singletonList(
				map("hostId", "redis1", "brokerURL", "127.0.0.1", "port", "6379", "maxActive", "10", "maxIdle", "2"));
		RedisConnectionPool redisPool = new RedisConnectionPool(redisHosts);
		redisPool.start();
		redisPool.setRoutingStrategy((Class) RedisRoutingStrategy.class);
		RedisRoutingContext.setName("832");
		Jedis jedis = redisPool.getConnection();
		jedis.set("crm.telcom.example", "order 42 accepted");
		System.out.println("7. Redis route 832 -> read back: " + jedis.get("crm.telcom.example"));
		jedis.del("crm.telcom.example");
		// The connection goes back to the pool before the pool is stopped.
		redisPool.returnConnection(jedis);
		redisPool.stop();

		// A delay of 0 stops the server at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
