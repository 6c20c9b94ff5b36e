/*
 * Keeps small string values in a distributed cache shared across requests, separated per account
 * and per user, so a form can restore the last values that user chose.
 */
package kd.mmc.mps.formplugin.capability;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;

public class QuickCache {
	
	private static final String REGION = "MPS_ASSESS_PLAN";
	private static final String PREFIX = "MPS_ASSESS_PLAN_TYPE";
	/**
	 * In seconds: 259200 is 72 hours, after which an entry expires.
	 */
	private static final int timeout = 259200;
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	
	public static String getCache(String key) {
		return (String) cache.get(getType(), key);
	}
	
	public static void putCache(String key,String value) {
		cache.put(getType(), key, value, getTimeout(), TimeUnit.SECONDS);
	}
	
	private static int getTimeout() {
		return timeout;
	}
	
	/**
	 * The type combines the prefix, account id and current user id, so two users writing the same
	 * key never see each other's value.
	 */
	private static String getType() {
		return PREFIX + "." + CacheKeyUtil.getAcctId() + "." + RequestContext.get().getCurrUserId();
	}
}
