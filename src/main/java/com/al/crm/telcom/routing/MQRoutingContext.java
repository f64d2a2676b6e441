/*
 * Keeps the MQ route id for the current thread in a ThreadLocal. Callers set it before asking a
 * pool for a routed connection, and it stays set on that thread until replaced.
 */
package com.al.crm.telcom.routing;

/**
 * description: MQ路由上下文，保存当前线程的路由id
 *
 */
public class MQRoutingContext {

    private static final ThreadLocal<String> name = new ThreadLocal<String>();

    /**
     * description: 设置线程MQ路由id
     *
     */
    public static void setName(String routeId) {
        name.set(routeId);
    }

    /**
     * description: 获取线程MQ路由id
     *
     * @return java.lang.String
     */
    public static String getName() {
        // Returns null on a thread that never set a name; RoutingTest expects a null route to be
        // refused.
        return name.get();
    }
}
