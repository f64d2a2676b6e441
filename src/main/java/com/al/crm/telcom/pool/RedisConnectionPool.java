/*
 * Keeps one JedisPool per configured hostId in this instance's map, built in start from each
 * config's brokerURL, port, maxActive, maxIdle and optional maxWait. getConnection borrows a Jedis
 * from a pool, named either directly or by the routing strategy's current source, and records that
 * host in a thread-local. returnConnection hands a Jedis back to the pool recorded for the calling
 * thread, so each borrow must be returned on the same thread before that thread borrows from
 * another host. stop destroys every pool and empties the map.
 */
package com.al.crm.telcom.pool;

import com.al.crm.telcom.routing.AbstractRoutingSourceStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.Service;
import org.apache.activemq.util.IOExceptionSupport;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPool implements Service{
	
	private static final transient Log LOG = LogFactory.getLog(RedisConnectionPool.class);
	
	/**
	 * Holds the host of this thread's latest borrow. If a thread borrows from A and then from B,
	 * returning A's Jedis sends it to B's pool.
	 */
	private ThreadLocal<String> contextHolder = new ThreadLocal<String>();

	/**
	 * Per instance, unlike the static map in MQConnectionPool.
	 */
	private Map<String, JedisPool> cache = new HashMap<String, JedisPool>();

	/** Redis配置项*/
	private List<Map<String, String>> configs;

	private AtomicBoolean stopped = new AtomicBoolean(false);

	/**
	 * 路由策略
	 */
	private AbstractRoutingSourceStrategy routingStrategy;

	/** 连接池配置项*/
    /**
     * 池中最大连接数
     */
    private int maxActive = 100;
    /**
     * 池中最大空闲数
     */
    private int maxIdle = 5;
    /**
     * 客户端等待一个可用的连接的最大毫秒数
     */
    private long maxWait = 30000;
	
	/**
	 * 构造器
	 */
	public RedisConnectionPool(List<Map<String, String>> configs) {
		// Fails with IllegalArgumentException when no config list is given.
		Assert.notNull(configs, "Redis config has not been set!");
		this.configs = configs;
	}

	/**
	 * 开启服务并创建所有配置中的连接池
	 * 
	 */
	public void start() throws Exception {
		try {
			// Cleared first so a start after stop can build pools again.
			stopped.set(false);
			for (Map<String, String> config : configs) {

				// maxActive and maxIdle are required in every config, and a missing one ends start
				// with an IOException.
				// maxWait is optional and keeps the previous value when absent: the earlier
				// config's value, or 30000 ms for the first.
				this.maxActive = Integer.parseInt(config.get("maxActive"));
                this.maxIdle = Integer.parseInt(config.get("maxIdle"));
                this.maxWait = config.get("maxWait") != null ? Long.parseLong(config.get("maxWait")) : maxWait;
				
				// The settings set just above are read inside createConnection, so they must be
				// assigned first; a missing or non-numeric port ends start with an IOException.
				JedisPool cp = createConnection(config.get("brokerURL"), Integer.parseInt(config.get("port")));
				// A later config with the same hostId replaces the earlier entry.
				cache.put(config.get("hostId"), cp);
			}
		} catch (Exception e) {
			LOG.warn("Create pooled connection during start failed.", e);
			throw IOExceptionSupport.create(e);
		}

	}

	/**
	 * 停止服务并关闭所有连接池
	 * 
	 */
	public void stop() throws Exception {
		LOG.debug("Stop the JedisPool");
		stopped.set(true);
		if (cache != null && cache.size() >= 1) {
			for (String hostId : cache.keySet()) {
				JedisPool cp = cache.get(hostId);
				try {
					// A failing destroy is logged and the loop goes on to the rest.
					cp.destroy();
				} catch (Exception e) {
					LOG.warn("Close JedisPool failed", e);
				}
			}
			cache.clear();
		}

	}

	/**
	 * 从指定主机的连接池获取连接，并记录当前线程使用的主机
	 */
	public Jedis getConnection(String host) {
		
		Assert.notNull(cache, "Redis pool is null!");
		// An unknown host fails here, before the thread-local is set.
		Assert.notNull(cache.get(host), "Redis pool is null!");
		
		contextHolder.set(host);
		return cache.get(host).getResource();
	}

	public Jedis getConnection() {
		Assert.notNull(cache, "ActiveMQ pool is null!");
		Assert.notNull(routingStrategy, "ActiveMQ pool is null!");
		// The host is recorded before borrowing; an unknown current source gives a
		// NullPointerException on the next line.
		contextHolder.set(routingStrategy.getCurrentSource());
		return cache.get(routingStrategy.getCurrentSource()).getResource();
	}
	
	public void returnConnection(Jedis jedis) {
		if (jedis != null) {
			// A null Jedis is ignored; if this thread never borrowed, the lookup finds no pool and
			// throws a NullPointerException. The recorded host is not cleared afterwards.
			cache.get(contextHolder.get()).returnResource(jedis);
		}
	}
	
    // Implementation methods
    // -------------------------------------------------------------------------
    private synchronized JedisPool createConnection(String brokerURL, int port) {
        if (stopped.get()) {
            LOG.debug("ConnectionPoolFactory is stopped, skip create new connection.");
            return null;
        }
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxActive(maxActive);
        config.setMaxIdle(maxIdle);
        config.setMaxWait(maxWait);
        // Each borrowed connection is validated before it is handed out.
        config.setTestOnBorrow(true);
        
        return new JedisPool(config, brokerURL, port);
    }
    
    
    public void setRoutingStrategy(Class<AbstractRoutingSourceStrategy> clazz) {
    	
    	if(!AbstractRoutingSourceStrategy.class.isAssignableFrom(clazz)){
    		throw new IllegalArgumentException("指定的路由策略实现类："+clazz.getName()+" 不正确，原因：必须继承抽象类：com.al.crm.telcom.routing.AbstractRoutingSourceStrategy");
    	}
    	try {
			this.routingStrategy = clazz.newInstance();
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("加载路由策略实现类："+clazz.getName()+" 异常，原因："+e.getMessage());
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("实例化路由策略实现类："+clazz.getName()+" 异常，原因："+e.getMessage());
		}
    }
    
	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}
	
	
}
