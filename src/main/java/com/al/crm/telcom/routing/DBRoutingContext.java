/*
 * Keeps a per-thread function name and routing id and turns them into a data source name, which is
 * pushed into RoutingContext through reflection whenever either value changes. The name is derived
 * from configuration held in MDA, chosen by the uniconfig.domain property: the routing id picks a
 * mapping entry of the form group.identifier, and a mapped function name can replace the
 * identifier within that group. If no entry matches, the domain's default entry is used. Call
 * clear() at the end of each unit of work so a pooled thread does not carry the previous routing
 * into the next task.
 */
package com.al.crm.telcom.routing;

import com.al.common.context.PropertyHolder;
import com.al.common.exception.BaseException;
import com.al.crm.telcom.MDA;
import com.al.persistence.routing.RoutingContext;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 数据路由上下文
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DBRoutingContext {

    // Per-thread state; each thread sees only its own value, so concurrent requests never share a
    // routing choice.
    private static final ThreadLocal<String> function_name = new ThreadLocal<String>();
    private static final ThreadLocal<String> routing_id = new ThreadLocal<String>();
    private static final Logger logger = LoggerFactory.getLogger(DBRoutingContext.class);

    /**
     * description: 设置方法名称
     *
     */
    public static void setFunctionName(String functionName) {
        // Storing the function name alone does not touch RoutingContext, so setting the function
        // name before setRoutingId avoids computing the data source name twice.
        function_name.set(functionName);
        // The data source name depends on both values, so it is recomputed when the function name
        // changes after a routing id, even a null one, has chosen a data source.
        if (getRoutingId() != null || RoutingContext.getName() != null) {//存在路由id方时，重新设置。
            setDataSourceName();
        }
    }

    /**
     * description: 设置线程数据路由id
     *
     */
    public static void setRoutingId(String routingId) {
        // Every call recomputes the name; a null id still resolves, falling through to the
        // domain's default entry.
        routing_id.set(routingId);
        setDataSourceName();
    }

    /**
     * description: 获取方法名称
     *
     * @return java.lang.String
     */
    public static String getFunctionName() {
        return function_name.get();
    }

    /**
     * description: 获取线程数据路由id
     *
     * @return java.lang.String
     */
    public static String getRoutingId() {
        return routing_id.get();
    }

    /**
     * description: 清除上下文信息
     *
     */
    public static void clear() {
        // All three are reset together so a later setFunctionName on this thread does not see a
        // stale RoutingContext name and trigger a recomputation.
        function_name.remove();
        routing_id.remove();
        RoutingContext.clearName();
    }

    /**
     * description: 设置数据源名称
     *
     */
    private static void setDataSourceName() {
        // 通过反射调用RoutingContext实例的setName方法
        RoutingContext rc = new RoutingContext();
        // setName is looked up as a declared method and made accessible, so the call works even if
        // setName is not public. DBRoutingStrategy reads RoutingContext.getName() when choosing
        // its data source.
        Class clazz = rc.getClass();
        try {
            Method method = clazz.getDeclaredMethod("setName", new Class[]{String.class});
            method.setAccessible(true);
            method.invoke(rc, new Object[]{determineCurrentDataSourceName()});
            method.setAccessible(false);
        } catch (Exception e) {
            // Any reflection or lookup failure, including BaseExceptions thrown while resolving
            // the name, is rethrown as a BaseException that keeps only the message.
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：" + e.getMessage());
        }
    }

    /**
     * description: 确定要使用的当前数据源名称
     * * 此系统使用领域+区域进行数据源路由
     *
     * @return java.lang.String
     */
    private static String determineCurrentDataSourceName() {
        // 获取当前系统对应的DOMAIN
        String DOMAIN = (String) PropertyHolder.getProperties("uniconfig.domain");
        // A missing or empty domain property stops routing at once, since every configuration map
        // below is keyed by it.
        if (DOMAIN == null || DOMAIN.length() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：未配置系统对应的domain！");
        }

        // 数据路由映射
        Map<String, String> ref = MDA.TELCOM_DB_ROUTING_MAPPING.get(DOMAIN);
        if (ref == null || ref.size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：未配置系统对应的数据路由映射关系！");
        }

        // Stays null when the routing id is null or no key matches, which sends the lookup to the
        // default entry.
        String dskey = null;

        // 判断是否为LTE系统
        if ("LTE".equals(MDA.TELCOM_CUR_SYS)) {
            // 根据地区ID路由，先取前5位，未匹配再取前3位
            String areaId = getRoutingId();
            if (areaId != null) {
                // The area id must have at least five characters, since substring(0, 5) throws
                // otherwise. For id 12345678 the area prefix plus 12345 is tried first, then the
                // prefix plus 123.
                String key = MDA.TELCOM_CONST_DBROUTING_KEY_AREA + areaId.substring(0, 5);
                if (ref.get(key) != null) {
                    dskey = getDataSource(DOMAIN, ref.get(key));
                } else {
                    key = MDA.TELCOM_CONST_DBROUTING_KEY_AREA + areaId.substring(0, 3);
                    if (ref.get(key) != null) {
                        dskey = getDataSource(DOMAIN, ref.get(key));
                    }
                }
            }
        } else { // 根据经销商ID路由
            String distributorId = getRoutingId();
            if (distributorId != null) {
                // Distributor ids are matched in full, with no prefix fallback.
                String key = MDA.TELCOM_CONST_DBROUTING_KEY_DISTRIBUTOR + distributorId;
                if (ref.get(key) != null) {
                    dskey = getDataSource(DOMAIN, ref.get(key));
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("[{}],dskey={},getRoutingId={}", Thread.currentThread().getName(), dskey, getRoutingId());
        }

        if (dskey != null && dskey.length() > 0) {
            return dskey;
        }

        // 所有都没有指定，则取默认路由
        if (ref.get(MDA.TELCOM_DEFAULT_DBROUTING_KEY) != null) {
            return getDataSource(DOMAIN, ref.get(MDA.TELCOM_DEFAULT_DBROUTING_KEY));
        }

        throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：未匹配到数据源！");
    }

    /**
     * description: 分解映射的关系名称
     *
     * @param key 映射键
     * @return java.lang.String[]
     */
    private static String[] resolve(String key) {

        if (key == null || key.length() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据路由映射关系配置错误，未按照规定配置映射关系！");
        }

        // 用.切割字符串
        String[] dskey = key.split("\\.");

        if (dskey == null || dskey.length != 2) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据路由映射关系配置错误，未按照规定配置映射关系！");
        }

        return dskey;
    }

    /**
     * description: 获取数据源
     *
     * @param mapKey
     * @return java.lang.String
     */
    private static String getDataSource(String DOMAIN, String mapKey) {
        // Resolves a group.identifier mapping value within the domain's data source groups,
        // letting a configured function name override the identifier.
        String[] dskey = resolve(mapKey);
        if (MDA.TELCOM_DB_GROUP.get(DOMAIN) == null || MDA.TELCOM_DB_GROUP.get(DOMAIN).size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据源分组中未找到当前系统DOMAIN对应的数据源组");
        }
        Map<String, String> dsmap = MDA.TELCOM_DB_GROUP.get(DOMAIN).get(dskey[0]);
        if (dsmap == null || dsmap.size() < 1) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：当前系统DOMAIN对应的数据源组中未配置数据源标识");
        }

        Map<String, String> ref = MDA.TELCOM_FUNCTION_ROUTING_MAPPING.get(DOMAIN);
        // When the current function name is mapped for this domain, its value picks the identifier
        // inside the same group, so the group still comes from the routing id while dskey[1] is
        // ignored.
        if (ref != null && getFunctionName() != null && ref.containsKey(getFunctionName())) {
            return dsmap.get(ref.get(getFunctionName()));
        }

        if (dsmap.get(dskey[1]) == null) {
            throw new BaseException(MDA.TELCOM_EXCEPTION_CODE, "数据路由：数据源分组中未发现该数据源标识");
        }

        return dsmap.get(dskey[1]);
    }
}
