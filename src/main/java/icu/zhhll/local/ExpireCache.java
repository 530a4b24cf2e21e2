/*
 * Keeps a static, process-wide cache made of two concurrent maps keyed by the same string: one
 * holds values and the other holds absolute expiry times in epoch milliseconds. Every put variant
 * ends in putData with a random lifetime. Non-null data lives between a base and a max, null data
 * is replaced by a shared sentinel with a lifetime up to an empty limit, and putException stores
 * the sentinel for under ten seconds. get returns a value only before its expiry, and a miss on an
 * expired key sweeps out entries that expired more than two hours earlier. forceGet and tryGet
 * ignore expiry.
 */
package icu.zhhll.local;

import icu.zhhll.util.time.DatesUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过期缓存
 *
 */
public class ExpireCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("cache");
    /**
     * 数据
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    /**
     * 过期时间
     */
    private static final Map<String, Long> EXPIRE_TIME = new ConcurrentHashMap<>();
    /**
     * 过期检查超时时间
     */
    private static final long EXPIRE_CHECK_UP_TIMEOUT = 2 * 60 * 60 * 1000;
    /**
     * 缓存数据缓存最大时间
     */
    private static final int DATA_MAX_TIMEOUT = 60 * 60;

    /**
     * Default lower bound for put(key, data): with the 3600 s upper bound, data lives 600 to 3600
     * seconds.
     */
    private static final int DATA_MIN_TIMEOUT = 10 * 60;

    /**
     * 异常缓存最大时间
     */
    private static final int EXCEPTION_DATA_MAX_TIMEOUT = 10;

    /**
     * 数据为null最大缓存时间
     */
    private static final int EMPTY_DATA_MAX_TIMEOUT = 100;
    /**
     * Sentinel stored by putEmpty and putException, so get returns this non-null object for such
     * keys rather than null.
     */
    private static final Object DEFAULT_OBJ = new Object();

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ExpireCache() {
        throw new IllegalStateException("不需要实例化");
    }


    /**
     * 清除全部数据
     *
     */
    public static void clearAll() {
        // The two clears are separate steps, so a concurrent put can land between them.
        EXPIRE_TIME.clear();
        CACHE.clear();
    }

    /**
     * 主动清除该key存储的值
     *
     * @param key key
     */
    public static void clear(String key) {
        // Only the value is removed; the expiry entry stays until a sweep drops it. Once the value
        // is gone, get returns null for the key.
        if (EXPIRE_TIME.containsKey(key) && EXPIRE_TIME.get(key) < System.currentTimeMillis()) {
            checkUpExpireData();
        }
        CACHE.remove(key);
    }

    /**
     * 默认最低缓存时间为10分钟,最高缓存时间为60分钟,
     * 空值最高缓存时间为100s
     *
     * @param key  key
     * @param data 数据
     */
    public static void put(String key, Object data) {
        put(key, data, DATA_MIN_TIMEOUT, DATA_MAX_TIMEOUT, EMPTY_DATA_MAX_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * 默认空值最高缓存时间为100s
     *
     * @param key        key
     * @param data       数据
     * @param baseSecond 最低超时时间
     * @param maxSecond  最大超时时间
     */
    public static void put(String key, Object data, int baseSecond, int maxSecond) {
        put(key, data, baseSecond, maxSecond, EMPTY_DATA_MAX_TIMEOUT);
    }

    /**
     * 默认单位为秒
     *
     * @param key           key
     * @param data          数据
     * @param baseSecond    最低超时时间
     * @param maxSecond     最大超时时间
     * @param emptyMaxSecond 数据为空的最大缓存时间
     */
    public static void put(String key, Object data, int baseSecond, int maxSecond, int emptyMaxSecond) {
        put(key, data, baseSecond, maxSecond, emptyMaxSecond, TimeUnit.SECONDS);
    }

    /**
     * 保存到缓存并设置过期时间
     *
     * @param key           key
     * @param data          数据
     * @param baseTime      最低超时时间
     * @param maxTime       最大超时时间
     * @param emptyMaxTime  数据为空的最大缓存时间
     * @param timeUnit      时间单位
     */
    public static void put(String key, Object data, int baseTime, int maxTime, int emptyMaxTime, TimeUnit timeUnit) {
        if (Objects.isNull(data)) {
            //数据为空时,超时时间不超过emptyMaxTime
            putEmpty(key, emptyMaxTime, timeUnit);
        } else {
            //过期时间在baseTime与maxTime之间随机
            int expire = ThreadLocalRandom.current().nextInt(maxTime - baseTime + 1) + baseTime;
            // Example with base 600 and max 3600: nextInt(3001) gives 0..3000, plus 600 gives
            // 600..3600 inclusive. maxTime must be at least baseTime, or nextInt gets a
            // non-positive bound and throws IllegalArgumentException.
            putData(key, data, expire, timeUnit);
        }
    }


    /**
     * 存储异常值,短时间缓存
     *
     * @param key  key
     */
    public static void putException(String key) {
        LOGGER.info("{}存储异常值", key);
        // The upper bound is exclusive, so this picks 0..9 seconds. A 0 makes the expiry equal to
        // now, so get's strict check treats the entry as absent at once.
        int seconds = ThreadLocalRandom.current().nextInt(EXCEPTION_DATA_MAX_TIMEOUT);
        putData(key, DEFAULT_OBJ, seconds);
    }


    /**
     * 存储空对象,使用默认最大缓存时间
     *
     * @param key  key
     */
    public static void putEmpty(String key) {
        putEmpty(key, EMPTY_DATA_MAX_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * 存储空对象
     *
     * @param key       key
     * @param emptyTime 空对象存储时间
     * @param timeUnit  时间单位
     */
    public static void putEmpty(String key, int emptyTime, TimeUnit timeUnit) {
        LOGGER.info("{}存储空值", key);
        // nextInt(emptyTime + 1) gives 0..emptyTime inclusive, for example 0..100 seconds by
        // default. emptyTime must be at least 0.
        int expire = ThreadLocalRandom.current().nextInt(emptyTime + 1);
        putData(key, DEFAULT_OBJ, expire, timeUnit);
    }


    private static void putData(String key, Object data, int expire) {
        putData(key, data, expire, TimeUnit.SECONDS);
    }

    private static void putData(String key, Object data, int expire, TimeUnit timeUnit) {
        // Converts to an absolute time, for example 600 seconds gives now + 600000 ms. Putting an
        // existing key replaces both its value and its expiry.
        long expireTime = System.currentTimeMillis() + timeUnit.toMillis(expire);
        EXPIRE_TIME.put(key, expireTime);
        CACHE.put(key, data);
    }

    /**
     * 从缓存中获取值,如果获取不到,检查key是否过期,如果过期清理过期缓存
     *
     * @param key key
     * @return 缓存的数据
     */
    public static Object get(String key) {
        // Needs the key in both maps and an expiry strictly in the future. These are separate
        // lookups, not one atomic read.
        if (EXPIRE_TIME.containsKey(key) && CACHE.containsKey(key) && EXPIRE_TIME.get(key) > System.currentTimeMillis()) {
            LOGGER.info("{}存在缓存,过期时间{}", key, DatesUtil.FORMAT_NORMAL_DATETIME.format(EXPIRE_TIME.get(key)));
            return CACHE.get(key);
        }
        // An expiry exactly equal to now is neither returned nor triggers a sweep. Each miss on a
        // past-expiry key scans the whole map.
        if (EXPIRE_TIME.containsKey(key) && EXPIRE_TIME.get(key) < System.currentTimeMillis()) {
            checkUpExpireData();
        }
        // Returned for missing keys, cleared keys and expired keys alike.
        return null;
    }

    /**
     * 清理过期缓存
     */
    private static void checkUpExpireData() {
        int count = 0;
        // A ConcurrentHashMap iterator tolerates removal during the loop without
        // ConcurrentModificationException.
        for (Map.Entry<String, Long> entry : EXPIRE_TIME.entrySet()) {
            // Grace period: an entry with expiry T is dropped only by a sweep after T + 7200000
            // ms. Until then forceGet still returns it.
            if (entry.getValue() + EXPIRE_CHECK_UP_TIMEOUT < System.currentTimeMillis()) {
                EXPIRE_TIME.remove(entry.getKey());
                CACHE.remove(entry.getKey());
                count++;
            }
        }
        LOGGER.info("清理过期数据{}条", count);
    }

    /**
     * 强制从缓存中获取值而忽略过期时间
     *
     * @param key key
     * @return 缓存的数据
     */
    public static Object forceGet(String key) {
        // Returns stale values as well as fresh ones. If a concurrent removal falls between
        // containsKey and get, the result is null, as for a missing key.
        if (CACHE.containsKey(key)) {
            return CACHE.get(key);
        }
        return null;
    }

    /**
     * 返回该key是否存在缓存
     *
     * @param key key
     * @return 是否存在缓存
     */
    public static boolean tryGet(String key) {
        // Also true for expired entries that have not been swept yet and for sentinel entries.
        return CACHE.containsKey(key);
    }
}
