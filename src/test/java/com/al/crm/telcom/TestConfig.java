/*
 * Fills the static MDA maps with one CRM-domain configuration for the tests, which call load from
 * @BeforeClass. The maps are static, so the entries stay for the rest of the JVM. The notify
 * method carries its own host and srcSys, and areaId_99900 maps to a bare group with no data
 * source name, so tests can reach those branches.
 */
package com.al.crm.telcom;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform's config as the tests load it: domain CRM, the systems, methods and routing maps.
 */
public class TestConfig {

	/**
	 * Reads the arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
	 * at the last key.
	 */
	public static UniqueHashMap<String, String> map(String... keyValues) {
		UniqueHashMap<String, String> map = new UniqueHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public static void load() {
		System.setProperty("uniconfig.domain", "CRM");
		MDA.TELCOM_OPEN_SYS_ID_MAP.put("CRM", map("sysid", "6000010001", "sign", "crm-sign", "host", "http://crm"));
		MDA.TELCOM_OPEN_SYS_ID_MAP.put("ORDER", map("sysid", "6100020001", "sign", "order-sign", "host", "http://order"));
		MDA.TELCOM_OPEN_SYS_ID_MAP.put("BILL", map("sysid", "6200030001", "sign", "bill-sign", "host", "http://bill"));
		// The query entry targets ORDER through ORDER's host and gives the CSB codes the async
		// envelope uses.
		MDA.TELCOM_OPEN_METHOD_CONFIG.put("query", map("dstSys", "ORDER", "uri", "/order/query", "BusCode", "B1",
				"AsynServiceCode", "S1", "AsynServiceContractVer", "V1"));
		MDA.TELCOM_OPEN_METHOD_CONFIG.put("notify", map("dstSys", "ORDER", "host", "http://own", "uri", "/order/notify",
				"srcSys", "BILL", "AsynServiceCode", "S2"));
		Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();
		groups.put("g1", map("ds1", "crmDs1", "ds2", "crmDs2"));
		groups.put("g2", map("ds1", "crmDs3"));
		MDA.TELCOM_DB_GROUP.put("CRM", groups);
		MDA.TELCOM_DB_ROUTING_MAPPING.put("CRM", map("areaId_83201", "g1.ds2", "areaId_832", "g2.ds1",
				"areaId_99900", "g1", "default", "g1.ds1"));
		MDA.TELCOM_FUNCTION_ROUTING_MAPPING.put("CRM", map("order/report", "ds2"));
		MDA.TELCOM_MQ_ROUTING_MAPPING.put("CRM", map("areaId_832", "mq1"));
		MDA.TELCOM_REDIS_ROUTING_MAPPING.put("CRM", map("areaId_832", "redis1"));
	}
}
