/*
 * Picks the Redis host for the current thread: the name read from RedisRoutingContext is prefixed
 * with the area key and looked up in the domain's Redis routing mapping from MDA. getCurrentSource
 * in the base class returns the result. A missing thread name or host raises
 * IllegalArgumentException through Spring's Assert, and a domain without any Redis mapping raises
 * BaseException.
 */
package com.al.crm.telcom.routing;

import com.al.common.context.PropertyHolder;
import com.al.common.exception.BaseException;
import com.al.crm.telcom.MDA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * description: Redis数据路由策略
 *
 */
public class RedisRoutingStrategy extends AbstractRoutingSourceStrategy {

    private final Logger logger = LoggerFactory.getLogger(RedisRoutingStrategy.class);

    /**
     * description: 确定要使用的当前数据源名称
     * * 此系统使用领域+区域进行数据源路由
     *
     * @return java.lang.String
     * @see AbstractRoutingSourceStrategy#determineCurrentSourceName()
     */
    @Override
    protected String determineCurrentSourceName() {

        String routeId = RedisRoutingContext.getName();

        // No default host exists, so the thread name must be set before any Redis access on this
        // thread.
        Assert.notNull(routeId, "Redis 路由线程变量未设置!");

        if (logger.isDebugEnabled()) {
            logger.debug("[{}],RedisSourceName={}", Thread.currentThread().getName(), RedisRoutingContext.getName());
        }

        // The full name follows the area prefix; for example, name 12345 looks up the prefix plus
        // 12345 with no shorter fallback.
        return getRedisSource(MDA.TELCOM_CONST_DBROUTING_KEY_AREA + routeId);
    }

    /**
     * description: 获取数据源
     *
     * @param routeId
     * @return java.lang.String
     */
    private String getRedisSource(String routeId) {
        String DOMAIN = (String) PropertyHolder.getProperties("uniconfig.domain");
        if (MDA.TELCOM_REDIS_ROUTING_MAPPING.get(DOMAIN) == null || MDA.TELCOM_REDIS_ROUTING_MAPPING.get(DOMAIN).size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "REDIS路由：REDIS路由映射关系配置中未找到当前系统DOMAIN对应的REDIS路由映射关系");
        }
        // The configured value is used directly as the host id; an unmatched key yields null,
        // which the assertion below turns into an error.
        String hostId = MDA.TELCOM_REDIS_ROUTING_MAPPING.get(DOMAIN).get(routeId);

        Assert.notNull(hostId, "未找到当前路由线程变量所对应的REDISs路由!");

        return hostId;

    }
}
