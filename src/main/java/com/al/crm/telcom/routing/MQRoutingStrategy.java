/*
 * Picks the message queue host for the current thread: the name read from MQRoutingContext is
 * prefixed with the area key and looked up in the domain's MQ routing mapping from MDA.
 * getCurrentSource in the base class returns the result. A missing thread name or host raises
 * IllegalArgumentException through Spring's Assert, and a domain without any MQ mapping raises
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
 * description: MQ数据路由策略
 *
 */
public class MQRoutingStrategy extends AbstractRoutingSourceStrategy {

    private final Logger logger = LoggerFactory.getLogger(MQRoutingStrategy.class);

    /**
     * description: 确定要使用的当前数据源名称
     * * 此系统使用领域+区域进行数据源路由
     *
     * @return java.lang.String
     * @see AbstractRoutingSourceStrategy#determineCurrentSourceName()
     */
    @Override
    protected String determineCurrentSourceName() {

        String routeId = MQRoutingContext.getName();

        // Routing has no default here, so the thread name must be set before any MQ access.
        Assert.notNull(routeId, "MQ 路由线程变量未设置!");

        if (logger.isDebugEnabled()) {
            logger.debug("[{}],MQSourceName={}", Thread.currentThread().getName(), MQRoutingContext.getName());
        }

        // The whole name is appended to the area prefix, unlike database routing, which uses only
        // its first five or three characters.
        return getMQSource(MDA.TELCOM_CONST_DBROUTING_KEY_AREA + routeId);
    }

    /**
     * description: 获取数据源
     *
     * @param routeId
     * @return java.lang.String
     */
    private String getMQSource(String routeId) {
        String DOMAIN = (String) PropertyHolder.getProperties("uniconfig.domain");
        if (MDA.TELCOM_MQ_ROUTING_MAPPING.get(DOMAIN) == null || MDA.TELCOM_MQ_ROUTING_MAPPING.get(DOMAIN).size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "MQ路由：MQ路由映射关系配置中未找到当前系统DOMAIN对应的MQ路由映射关系");
        }
        // The mapping value is returned as the host id unchanged, with no group.identifier
        // splitting.
        String hostId = MDA.TELCOM_MQ_ROUTING_MAPPING.get(DOMAIN).get(routeId);

        Assert.notNull(hostId, "未找到当前路由线程变量所对应的MQ路由!");

        return hostId;

    }
}
