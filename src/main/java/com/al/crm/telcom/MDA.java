/*
 * Holds program-wide constants and shared lookup tables as public static fields: flags for
 * invocation and protocol choice, CSB request settings, numeric error codes, routing-key prefixes,
 * and nested maps from data centers, functions, message queues and Redis to business domains. Each
 * map is a final reference that starts empty, and other code fills and reads its contents at
 * runtime.
 */
package com.al.crm.telcom;

import java.util.HashMap;
import java.util.Map;

/**
 * 映射表抽象基类，存储相关通用映射表。<br>
 */ 
public abstract class MDA {
	
	/**
	 * Each wrapper here is built with new, so it is a distinct object; compare these constants
	 * with equals or by unboxing, not with ==.
	 */
	public static final Boolean TELCOM_OPEN_INVOKE_ASYN = new Boolean("true");
	public static final Boolean TELCOM_OPEN_CSB_PROTOCOL = new Boolean("false");
	public static final Boolean TELCOM_OPEN_DEF_IS_CSB_MODEL = new Boolean("false");
	public static final Map<String, Map<String, String>> TELCOM_OPEN_SYS_ID_MAP = new HashMap<String, Map<String, String>>();
	/**
	 * Declared as a plain Map but built as a UniqueHashMap, so putting a method key that is
	 * already present logs an error and then replaces the earlier inner map.
	 */
	public static final Map<String, UniqueHashMap<String, String>> TELCOM_OPEN_METHOD_CONFIG = new UniqueHashMap<String, UniqueHashMap<String,String>>();
	public static final Integer TELCOM_OPEN_CSB_REQUEST_ACTION_CODE = new Integer(0);
	public static final Integer TELCOM_OPEN_CSB_SERVICE_LEVEL = new Integer(1);	
	public static final String TELCOM_OPEN_CSB_HOST = new String();
	public static final Integer TELCOM_OPEN_CSB_TOTAL_PACKAGE_NUM = new Integer(1);	
	public static final Map<String, Map<String, Map<String, String>>> TELCOM_DB_GROUP = new HashMap<String, Map<String, Map<String,String>>>(); //数据库 分库 
	public static final Map<String, Map<String, String>> TELCOM_DB_ROUTING_MAPPING = new HashMap<String, Map<String, String>>(); //数据中心 对应 业务域 映射
	public static final Map<String, Map<String, String>> TELCOM_FUNCTION_ROUTING_MAPPING = new HashMap<String, Map<String, String>>(); //业务功能 对应 业务域 映射	
	public static final String TELCOM_CUR_SYS = new String("LTE");	
	public static final String TELCOM_CONST_DBROUTING_KEY_AREA = new String("areaId_");	//本地网常量
	public static final String TELCOM_CONST_DBROUTING_KEY_DISTRIBUTOR = new String("distributorId_");	//合作商常量
	public static final Integer TELCOM_EXCEPTION_CODE = new Integer(11001);
	public static final Integer TELCOM_CSB_EXCEPTION_CODE = new Integer(11002);
	/**
	 * Error code that UniqueHashMap attaches to its duplicate-key log entry.
	 */
	public static final Integer TELCOM_CONT_KEY_EXCEPTION_CODE = new Integer(11003);
	public static final String TELCOM_DEFAULT_DBROUTING_KEY = new String("default");	
	public static final Map<String, Map<String, String>> TELCOM_MQ_ROUTING_MAPPING = new HashMap<String, Map<String, String>>(); //消息队列 对应 业务域 映射
	public static final Map<String, Map<String, String>> TELCOM_REDIS_ROUTING_MAPPING = new HashMap<String, Map<String, String>>(); //Redis 对应 业务域 映射
}
