/*
 * Checks that putting one key twice into UniqueHashMap keeps only the later value, leaving a
 * single entry.
 */
package com.al.crm.telcom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UniqueHashMapTest {

	@Test
	public void repeatedKeyKeepsTheLastValue() {
		UniqueHashMap<String, String> config = new UniqueHashMap<String, String>();
		config.put("query", "first");
		config.put("query", "last");
		assertEquals("last", config.get("query"));
		assertEquals(1, config.size());
	}
}
