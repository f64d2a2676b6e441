package com.al.crm.telcom.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.al.crm.telcom.TestConfig;
import com.al.crm.telcom.routing.MQRoutingContext;
import com.al.crm.telcom.routing.MQRoutingStrategy;
import com.al.crm.telcom.routing.RedisRoutingContext;
import com.al.crm.telcom.routing.RedisRoutingStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

/**
 * Needed for the raw Class casts passed to setRoutingStrategy.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PoolTest {

	@BeforeClass
	public static void setUp() {
		TestConfig.load();
	}

	private static Map<String, String> mqConfig() {
		// persistent=false keeps the broker in memory, and useJmx=false keeps it from registering
		// JMX beans.
		return TestConfig.map("hostId", "mq1", "brokerURL", "vm://localhost?broker.persistent=false&broker.useJmx=false",
				"maximumActive", "10");
	}

	// Creates the consumer before sending so the message waits on the queue. It then closes the
	// connection it was handed, which the rule test relies on to give the connection back.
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
		MQConnectionPool pool = new MQConnectionPool(Collections.singletonList(mqConfig()));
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
		Map<String, String> config = mqConfig();
		MQConnectionPool pool = new MQConnectionPool(Collections.singletonList(config));
		// A 50 ms idle timeout with a 200 ms sleep means the next getConnection is expected to
		// build a new underlying connection, checked by assertNotSame on the delegate.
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

			// With a 1 ms timeout, 8 threads run 40 get-and-close cycles each, 320 in all, while
			// connections keep expiring. Every throwable is collected so the assertion reports
			// failures from any thread.
			pool.setIdleTimeout(1);
			Thread.sleep(200);
			List<Thread> threads = new ArrayList<Thread>();
			List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
			for (int i = 0; i < 8; i++) {
				threads.add(new Thread(() -> {
					try {
						for (int j = 0; j < 40; j++) {
							pool.getConnection("mq1").close();
							Thread.sleep(2);
						}
					} catch (Throwable e) {
						errors.add(e);
					}
				}));
			}
			for (Thread thread : threads) {
				thread.start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			assertEquals(Collections.emptyList(), errors);

			// This map is the same object the pool was built from, so the new URL is seen on the
			// next rebuild. create=false stops the vm transport from making a broker, and after
			// the 20 ms wait, well past the 1 ms timeout, a rebuild is expected to fail with
			// IllegalStateException.
			config.remove("brokerURL");
			config.put("brokerURL", "vm://none?create=false");
			Thread.sleep(20);
			try {
				pool.getConnection("mq1");
				fail("a pool that cannot be rebuilt is an error");
			} catch (IllegalStateException expected) {
			}
		} finally {
			pool.stop();
		}
		try {
			// Checked after stop: any class that is not a routing strategy is expected to be
			// refused with IllegalArgumentException.
			pool.setRoutingStrategy((Class) String.class);
			fail("a class that is no routing strategy is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void startRefusesIncompleteConfig() throws Exception {
		try {
			// A missing maximumActive is expected to fail start itself, with an IOException.
			new MQConnectionPool(Collections.singletonList(TestConfig.map("hostId", "mq2"))).start();
			fail("a broker config without maximumActive is refused");
		} catch (IOException expected) {
		}
		try {
			new RedisConnectionPool(Collections.singletonList(TestConfig.map("hostId", "redis2", "brokerURL", "127.0.0.1"))).start();
			fail("a Redis config without maxActive, maxIdle or port is refused");
		} catch (IOException expected) {
		}
	}

	@Test
	public void redisPoolSetsAndGetsByHostAndByRoute() throws Exception {
		// With maxActive and maxIdle both 1 there is a single Jedis, so byHost has to be returned
		// before the routed call can take it.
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
