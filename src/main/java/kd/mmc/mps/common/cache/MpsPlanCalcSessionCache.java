/*
 * The last values a user chose on the MPS calculation wizard, kept per user beyond the form so the
 * next wizard opens with them. The per-user cache is the one QuickCache keeps; this name hands on to it.
 */
package kd.mmc.mps.common.cache;

import kd.mmc.mps.formplugin.capability.QuickCache;

public class MpsPlanCalcSessionCache {

    public static String getCache(String key) {
        return QuickCache.getCache(key);
    }

    public static void putCache(String key, String value) {
        QuickCache.putCache(key, value);
    }
}
