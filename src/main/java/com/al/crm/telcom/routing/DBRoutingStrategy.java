/*
 * Supplies the data source name to the persistence layer's routing data source: the name already
 * stored in RoutingContext is used, typically set by DBRoutingContext. When RoutingContext holds
 * nothing, the default entry of the uniconfig.domain routing mapping is resolved with the same
 * group.identifier rules and function-name override that DBRoutingContext uses. The thread's
 * routing id is not consulted here.
 */
package com.al.crm.telcom.routing;

import com.al.common.context.PropertyHolder;
import com.al.common.exception.BaseException;
import com.al.crm.telcom.MDA;
import com.al.persistence.routing.AbstractRoutingDataSourceStrategy;
import com.al.persistence.routing.RoutingContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 数据路由策略
 *
 */
public class DBRoutingStrategy extends AbstractRoutingDataSourceStrategy {

    private final Logger logger = LoggerFactory.getLogger(DBRoutingStrategy.class);

    /**
     * description: 确定要使用的当前数据源名称
     * * 此系统使用领域+区域进行数据源路由
     *
     * @return java.lang.String
     * @see AbstractRoutingDataSourceStrategy#determineCurrentDataSourceName()
     */
    @Override
    protected String determineCurrentDataSourceName() {
        String dsKey = RoutingContext.getName();

        if (logger.isDebugEnabled()) {
            logger.debug("[{}],DataSourceName={}", Thread.currentThread().getName(), RoutingContext.getName());
        }

        // An empty name is treated like a missing one and falls back to the default.
        if (dsKey != null && dsKey.length() > 0) {
            return RoutingContext.getName();
        }
        return getDefaultDs();
    }

    /**
     * description: 获取默认数据源
     *
     * @return java.lang.String
     */
    private String getDefaultDs() {
        // The domain comes from the same property DBRoutingContext reads, so both classes look up
        // the same MDA maps.
        String DOMAIN = (String) PropertyHolder.getProperties("uniconfig.domain");

        Map<String, String> ref = MDA.TELCOM_DB_ROUTING_MAPPING.get(DOMAIN);
        if (ref.get(MDA.TELCOM_DEFAULT_DBROUTING_KEY) != null) {
            return getDataSource(DOMAIN, ref.get(MDA.TELCOM_DEFAULT_DBROUTING_KEY));
        }

        throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：未匹配到数据源！");
    }

    /**
     * description: 获取数据源
     *
     * @param mapKey
     * @return java.lang.String
     */
    private String getDataSource(String DOMAIN, String mapKey) {
        // Splits the mapping value into group and identifier, then looks the identifier up in the
        // domain's group map.
        String[] dskey = resolve(mapKey);
        if (MDA.TELCOM_DB_GROUP.get(DOMAIN) == null || MDA.TELCOM_DB_GROUP.get(DOMAIN).size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据源分组中未找到当前系统DOMAIN对应的数据源组");
        }
        Map<String, String> dsmap = MDA.TELCOM_DB_GROUP.get(DOMAIN).get(dskey[0]);
        if (dsmap == null || dsmap.size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：当前系统DOMAIN对应的数据源组中未配置数据源标识");
        }

        Map<String, String> ref = MDA.TELCOM_FUNCTION_ROUTING_MAPPING.get(DOMAIN);
        // DBRoutingContext's per-thread function name can still redirect the default entry to
        // another identifier in its group.
        if (ref != null && DBRoutingContext.getFunctionName() != null && ref.containsKey(DBRoutingContext.getFunctionName())) {
            return dsmap.get(ref.get(DBRoutingContext.getFunctionName()));
        }

        if (dsmap.get(dskey[1]) == null) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据源分组中未发现该数据源标识");
        }

        return dsmap.get(dskey[1]);
    }

    /**
     * description: 分解映射的关系名称
     *
     * @param key 映射键
     * @return java.lang.String[]
     */
    private String[] resolve(String key) {

        if (key == null || key.length() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据路由映射关系配置错误，未按照规定配置映射关系！");
        }

        /** 用.切割字符串 */
        String[] dskey = key.split("\\.");

        // Exactly one dot is required; for example, g1.ds2 is accepted and g1 is rejected.
        if (dskey == null || dskey.length != 2) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据路由映射关系配置错误，未按照规定配置映射关系！");
        }

        return dskey;
    }
}
