package com.al.crm.telcom.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.al.crm.telcom.TestConfig;
import com.al.crm.telcom.routing.MQRoutingContext;
import com.al.crm.telcom.routing.MQRoutingStrategy;
import com.al.crm.telcom.routing.RedisRoutingContext;
import com.al.crm.telcom.routing.RedisRoutingStrategy;

import java.util.Collections;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.pool.PooledConnection;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PoolTest {

	@BeforeClass
	public static void setUp() {
		TestConfig.load();
	}

	private static MQConnectionPool mqPool() {
		return new MQConnectionPool(Collections.singletonList(TestConfig.map("hostId", "mq1",
				"brokerURL", "vm://localhost?broker.persistent=false&broker.useJmx=false", "maximumActive", "10")));
	}

	private static String roundTrip(Connection connection, String text) throws JMSException {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("crm.telcom.test");
		MessageConsumer consumer = session.createConsumer(queue);
		session.createProducer(queue).send(session.createTextMessage(text));
		String received = ((TextMessage) consumer.receive(5000)).getText();
		connection.close();
		return received;
	}

	@Test
	public void mqPoolSendsAndReceivesByHostAndByRoute() throws Exception {
		MQConnectionPool pool = mqPool();
		pool.start();
		try {
			assertEquals("by host", roundTrip(pool.getConnection("mq1"), "by host"));
			pool.setRoutingStrategy((Class) MQRoutingStrategy.class);
			MQRoutingContext.setName("832");
			assertEquals("by route", roundTrip(pool.getConnection(), "by route"));
		} finally {
			pool.stop();
		}
	}

	@Test
	public void mqPoolRules() throws Exception {
		MQConnectionPool pool = mqPool();
		pool.setIdleTimeout(50);
		pool.start();
		try {
			Connection first = pool.getConnection("mq1");
			Object delegate = ((PooledConnection) first).getConnection();
			first.close();
			Thread.sleep(200);
			Connection rebuilt = pool.getConnection("mq1");
			assertNotSame(delegate, ((PooledConnection) rebuilt).getConnection());
			assertEquals("after rebuild", roundTrip(rebuilt, "after rebuild"));
		} finally {
			pool.stop();
		}
		try {
			pool.setRoutingStrategy((Class) String.class);
			fail("a class that is no routing strategy is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void redisPoolSetsAndGetsByHostAndByRoute() throws Exception {
		RedisConnectionPool pool = new RedisConnectionPool(Collections.singletonList(TestConfig.map("hostId", "redis1",
				"brokerURL", "127.0.0.1", "port", "6379", "maxActive", "1", "maxIdle", "1", "maxWait", "1000")));
		pool.start();
		try {
			Jedis byHost = pool.getConnection("redis1");
			byHost.set("crm.telcom.test", "42");
			pool.returnConnection(byHost);

			pool.setRoutingStrategy((Class) RedisRoutingStrategy.class);
			RedisRoutingContext.setName("832");
			Jedis byRoute = pool.getConnection();
			assertEquals("42", byRoute.get("crm.telcom.test"));
			byRoute.del("crm.telcom.test");
			pool.returnConnection(byRoute);
		} finally {
			pool.stop();
		}
	}
}
