/*
 * Checks DBRoutingStrategy, MQRoutingStrategy and RedisRoutingStrategy against TestConfig's CRM
 * maps. Each DB case sets a routing id, a function name or both on DBRoutingContext and reads the
 * chosen data source name. After each test, @After restores the system-wide domain property and
 * clears the per-thread context, so neither leaks into the next test.
 */
package com.al.crm.telcom.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.common.exception.BaseException;
import com.al.crm.telcom.TestConfig;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoutingTest {

	private final DBRoutingStrategy dbStrategy = new DBRoutingStrategy();

	@BeforeClass
	public static void setUp() {
		TestConfig.load();
	}

	@After
	public void clear() {
		System.setProperty("uniconfig.domain", "CRM");
		DBRoutingContext.clear();
	}

	private String route(String routingId) {
		DBRoutingContext.setRoutingId(routingId);
		return dbStrategy.getCurrentDataSourceName();
	}

	/**
	 * fail throws AssertionError, which is not an Exception, so it escapes this catch; only an
	 * exception of the wrong type reaches assertTrue.
	 */
	private static void assertRefused(Class<? extends Exception> type, Runnable call) {
		try {
			call.run();
			fail("expected " + type.getSimpleName());
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e));
		}
	}

	@Test
	public void routingIdSelectsDataSource() {
		assertEquals("crmDs2", route("8320101"));
	}

	@Test
	public void dbRoutingRules() {
		// 8329901 matches areaId_832 and goes to g2.ds1, crmDs3; 8510001 matches nothing and takes
		// default g1.ds1, crmDs1; the function order/report then selects ds2, crmDs2.
		assertEquals("crmDs3", route("8329901"));
		assertEquals("crmDs1", route("8510001"));
		DBRoutingContext.setFunctionName("order/report");
		assertEquals("crmDs2", dbStrategy.getCurrentDataSourceName());

		DBRoutingContext.clear();
		// After clear there is no routing id, and the default is still expected to apply.
		assertEquals("crmDs1", dbStrategy.getCurrentDataSourceName());
		DBRoutingContext.setFunctionName("order/report");
		assertEquals("crmDs2", dbStrategy.getCurrentDataSourceName());
		// A null routing id keeps the function's ds2, while the unmapped function order/query
		// falls back to ds1.
		assertEquals("crmDs2", route(null));
		DBRoutingContext.setFunctionName("order/query");
		assertEquals("crmDs1", dbStrategy.getCurrentDataSourceName());

		// 9990001 reaches areaId_99900, whose value g1 names no data source, so a BaseException is
		// expected. Without a domain, even a valid id is refused.
		assertRefused(BaseException.class, () -> route("9990001"));
		System.clearProperty("uniconfig.domain");
		assertRefused(BaseException.class, () -> route("8320101"));
	}

	/**
	 * Route 832 gives the host. Domain NONE has no mapping and is expected to give BaseException.
	 * The domain is restored before the remaining checks, where the unmapped 851 and a null route
	 * are expected to give IllegalArgumentException.
	 */
	private static void checkStrategy(AbstractRoutingSourceStrategy strategy, Consumer<String> context, String host) {
		context.accept("832");
		assertEquals(host, strategy.getCurrentSource());
		System.setProperty("uniconfig.domain", "NONE");
		assertRefused(BaseException.class, strategy::getCurrentSource);
		System.setProperty("uniconfig.domain", "CRM");
		context.accept("851");
		assertRefused(IllegalArgumentException.class, strategy::getCurrentSource);
		context.accept(null);
		assertRefused(IllegalArgumentException.class, strategy::getCurrentSource);
	}

	@Test
	public void mqRouteMapsToHost() {
		checkStrategy(new MQRoutingStrategy(), MQRoutingContext::setName, "mq1");
	}

	@Test
	public void redisRouteMapsToHost() {
		checkStrategy(new RedisRoutingStrategy(), RedisRoutingContext::setName, "redis1");
	}
}
