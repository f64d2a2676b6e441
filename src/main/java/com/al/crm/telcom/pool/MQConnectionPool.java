/*
 * Keeps one ActiveMQ ConnectionPool per configured hostId in a static map shared by every
 * instance. start reads each config's brokerURL, maximumActive and hostId and builds a started
 * pool for it. Callers then get a new PooledConnection over a pool, named either directly or by
 * the routing strategy's current source, and a pool that reports itself expired is rebuilt from
 * its config first. stop sets the stopped flag, closes every pool and empties the map. The order
 * is constructor, setRoutingStrategy if the no-argument getConnection will be used, then start
 * before any getConnection. While stopped, pool creation returns null.
 */
package com.al.crm.telcom.pool;

import com.al.crm.telcom.routing.AbstractRoutingSourceStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.Service;
import org.apache.activemq.pool.ConnectionKey;
import org.apache.activemq.pool.ConnectionPool;
import org.apache.activemq.pool.PooledConnection;
import org.apache.activemq.util.IOExceptionSupport;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.ObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPoolFactory;
import org.springframework.util.Assert;

public class MQConnectionPool implements Service{
	
	private static final transient Log LOG = LogFactory.getLog(MQConnectionPool.class);

	/**
	 * Static, so every instance reads and writes the same hostId-to-pool entries.
	 */
	private static Map<String, ConnectionPool> cache = new HashMap<String, ConnectionPool>();

	/**
	 * Replaced on every pool build; the key-based createConnection reads it right afterwards, so
	 * those two steps must stay in that order.
	 */
	private ConnectionFactory connectionFactory;
	
	/** 连接池非配置项， 不被外部更改*/
	private ObjectPoolFactory poolFactory;
	/** 连接池配置项*/
	private int maxConnections = 1;
	/**
	 * Default only; start and every pool rebuild overwrite it with the matching config's
	 * maximumActive before building the pool.
	 */
	private int maximumActive = 500;
	/**
	 * Passed to every new ConnectionPool by createConnectionPool.
	 */
	private int idleTimeout = 30 * 1000;
	private long expiryTimeout = 0l;

	/** MQ配置项*/
	private List<Map<String, String>> configs;

	/**
	 * When true, createConnection returns null instead of building a pool.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);

	/**
	 * 路由策略
	 */
	private AbstractRoutingSourceStrategy routingStrategy;

	/**
	 * 构造器
	 */
	public MQConnectionPool(List<Map<String, String>> configs) {
		// Spring's Assert throws IllegalArgumentException, so a null config list fails here rather
		// than in start.
		Assert.notNull(configs, "ActiveMQ config has not been set!");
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

				// Overwritten for each config before its pool is built. A missing or non-numeric
				// "maximumActive" throws, and the catch below then ends start with an IOException.
				this.maximumActive = Integer.parseInt(config.get("maximumActive"));
				ConnectionPool cp = createConnection(config.get("brokerURL"));
				// A later config with the same hostId replaces the earlier entry in the map.
				cache.put(config.get("hostId"), cp);
			}
		} catch (Exception e) {
			LOG.warn("Create pooled connection during start failed.", e);
			// Any failure, including a bad number, reaches the caller as an IOException.
			throw IOExceptionSupport.create(e);
		}

	}

	/**
	 * 停止服务并关闭所有连接池
	 * 
	 */
	public void stop() throws Exception {
		LOG.debug("Stop the ConnectionPool");
		stopped.set(true);
		if (cache != null && cache.size() >= 1) {
			for (String hostId : cache.keySet()) {
				ConnectionPool cp = cache.get(hostId);
				try {
					// A failing close is logged and the loop goes on, so the remaining pools still
					// get closed.
					cp.close();
				} catch (Exception e) {
					LOG.warn("Close connectionPool failed", e);
				}
			}
			// After this the map is empty, so getConnection fails its assertion until start runs
			// again.
			cache.clear();
		}

	}

	/**
	 * 从指定主机的连接池获取连接，连接池过期时重新创建
	 */
	public synchronized javax.jms.Connection getConnection(String host) {
		Assert.notNull(cache, "ActiveMQ pool is null!");
		// An unknown host fails here with IllegalArgumentException.
		Assert.notNull(cache.get(host), "ActiveMQ pool is null!");
		// On expiry the entry is removed and rebuilt only from the config whose hostId matches; if
		// none matches, the entry stays removed and the lookup below returns null.
		if (cache.get(host).expiredCheck()) {
			cache.remove(host);
			for (Map<String, String> config : configs) {
				if (host.equals(config.get("hostId"))) {
					this.maximumActive = Integer.parseInt(config.get("maximumActive"));

					ConnectionPool cp = null;
					try {
						cp = createConnection(config.get("brokerURL"));
						cache.put(config.get("hostId"), cp);
					} catch (JMSException e) {
						LOG.warn("Create pooled connection during start failed.", e);
						throw new IllegalStateException(e);
					}

				}
			}
		}
		// Each call wraps the shared pool in a fresh PooledConnection.
		return new PooledConnection(cache.get(host));
	}

	/**
	 * Same as getConnection(host), with getCurrentSource as the host; that call is repeated, so it
	 * must give the same value throughout one call.
	 */
	public synchronized javax.jms.Connection getConnection() {
		Assert.notNull(cache, "ActiveMQ pool is null!");
		// Without a prior setRoutingStrategy this fails with IllegalArgumentException.
		Assert.notNull(routingStrategy, "ActiveMQ pool is null!");
		if (cache.get(routingStrategy.getCurrentSource()).expiredCheck()) {
			cache.remove(routingStrategy.getCurrentSource());
			for (Map<String, String> config : configs) {
				if (routingStrategy.getCurrentSource().equals(config.get("hostId"))) {
					this.maximumActive = Integer.parseInt(config.get("maximumActive"));

					ConnectionPool cp = null;
					try {
						cp = createConnection(config.get("brokerURL"));
						cache.put(config.get("hostId"), cp);
					} catch (JMSException e) {
						LOG.warn("Create pooled connection during start failed.", e);
						throw new IllegalStateException(e);
					}

				}
			}
		}
		return new PooledConnection(cache.get(routingStrategy.getCurrentSource()));
	}
	
	
	
    //  Implementation methods
    // -------------------------------------------------------------------------
    private ConnectionPool createConnection(String brokerURL) throws JMSException {
        // No credentials, so the key-based createConnection uses the factory's no-argument
        // createConnection.
        return createConnection(brokerURL, null, null);
    }

    private synchronized ConnectionPool createConnection(String brokerURL, String userName, String password) throws JMSException {
        if (stopped.get()) {
            LOG.debug("ConnectionPoolFactory is stopped, skip create new connection.");
            return null;
        }
        // A new factory per broker URL, so each host gets its own.
        connectionFactory = new ActiveMQConnectionFactory(brokerURL);
        ConnectionKey key = new ConnectionKey(userName, password);
        ActiveMQConnection delegate = createConnection(key);
        ConnectionPool connectionPool = createConnectionPool(delegate);
        
        // Started before it is returned, so it is ready once it is in the map.
        connectionPool.start();
        
        return connectionPool;
    }
	
    /**
     * Takes a class and builds it through its no-argument constructor; a class that is not a
     * subtype, or that cannot be built or accessed, ends in IllegalArgumentException.
     */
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
	
	
    
    
    private ActiveMQConnection createConnection(ConnectionKey key) throws JMSException {
        // With both null the factory's default credentials apply; otherwise both values are passed
        // as given.
        if (key.getUserName() == null && key.getPassword() == null) {
            return (ActiveMQConnection)connectionFactory.createConnection();
        } else {
            return (ActiveMQConnection)connectionFactory.createConnection(key.getUserName(), key.getPassword());
        }
    }

    private ConnectionPool createConnectionPool(ActiveMQConnection connection) {
        // The factory comes from getPoolFactory, so the pool limit is the maximumActive set just
        // before this call.
        ConnectionPool result = new ConnectionPool(connection, getPoolFactory());
        result.setIdleTimeout(getIdleTimeout());
        result.setExpiryTimeout(getExpiryTimeout()); 
        return result;
    }

    private ObjectPoolFactory createPoolFactory() {
        return new GenericObjectPoolFactory(null, maximumActive);
    }

    /**
     * Example: configs with maximumActive 200, then 200, then 300 reuse one factory for the first
     * two and build a new one for the third.
     */
    private ObjectPoolFactory getPoolFactory() {
        // Built again when maximumActive no longer matches, so each config's pool gets its own limit.
        if (poolFactory == null || ((GenericObjectPoolFactory) poolFactory).getMaxActive() != maximumActive) {
            poolFactory = createPoolFactory();
        }
        return poolFactory;
    }

	public int getMaximumActive() {
		return maximumActive;
	}

	public void setMaximumActive(int maximumActive) {
		this.maximumActive = maximumActive;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public AtomicBoolean getStopped() {
		return stopped;
	}

	/**
	 * Replaces the flag object itself.
	 */
	public void setStopped(AtomicBoolean stopped) {
		this.stopped = stopped;
	}

	public long getExpiryTimeout() {
		return expiryTimeout;
	}

	public void setExpiryTimeout(long expiryTimeout) {
		this.expiryTimeout = expiryTimeout;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	

}
