/*
 * A HashMap whose put logs an error, with code 11003 and a stack trace, whenever the key is
 * already present, then stores the new value just as HashMap would.
 */
package com.al.crm.telcom;

import com.al.common.exception.BaseException;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueHashMap <K,V> extends HashMap<K,V> {
	
	private final Logger logger = LoggerFactory.getLogger(UniqueHashMap.class);
	
	private static final long serialVersionUID = -7428195895282484509L;
	
	@Override
	public V put(K key, V value) {
		// 重复的键只记录异常日志，仍然覆盖原值
		if(this.containsKey(key)){
			try {
				// Thrown and caught at once only so the log entry carries a coded exception;
				// callers of put never see it.
				throw new BaseException(MDA.TELCOM_CONT_KEY_EXCEPTION_CODE.intValue(),"key["+key+"]已经存在了,对应的值被放弃，value="+value);
			} catch (BaseException e) {
				logger.error("设置值异常", e);
			}
		}
		return super.put(key, value);
	}
	
	
	
}
