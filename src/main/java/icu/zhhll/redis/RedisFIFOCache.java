/*
 * Uses one Redis list per key as a newest-first queue: lpush adds at the head, so index 0 is
 * newest and -1 is oldest. An optional capacity is stored under "size:" + key as maxSize - 1, and
 * put uses it as the last index kept by ltrim. Each method borrows a pooled connection from
 * SingletonJedisHolder and returns it by closing it in try-with-resources. Trimming happens only
 * for puts made after setKeyCacheSize. The capacity can be set only once until removeKey deletes
 * it.
 */
package icu.zhhll.redis;

import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * 基于redis实现的分布式缓存
 *
 */
public class RedisFIFOCache {

    private static final String SIZE_PREFIX = "size:";

    /**
     * 针对要操作的redis key 设置最大长度
     *
     * @param key      要操作的key
     * @param maxSize  最大长度
     */
    public static void setKeyCacheSize(String key, int maxSize) {

        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // The script makes check-and-set one atomic step: it returns 1 when it sets the value
            // and 2 when the key already exists. maxSize 5 is stored as "4", so ltrim keeps
            // indices 0..4.
            String luaScript = "if redis.call('exists', KEYS[1]) == 0 then " +
                    " redis.call('set',KEYS[1],ARGV[1]) return 1 else return 2 end";
            // 执行脚本并获取结果
            Object eval = jedis.eval(luaScript, Collections.singletonList(SIZE_PREFIX + key), Collections.singletonList(String.valueOf(maxSize - 1)));
            System.out.println("eval:" + eval);
            // Jedis returns Redis integer replies as Long. A second call for the same key throws,
            // leaving the first capacity in place.
            if ((Long) eval == 2) {
                throw new RuntimeException("不可重复设置该key的队列长度");
            }
        }
    }

    /**
     * 添加缓存数据
     *
     * @param key   要操作的key
     * @param value 数据的唯一标识
     */
    public static void put(String key, String value) {
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // lpush and ltrim are separate commands. Example with capacity 3 and list [c,b,a]: put
            // d gives [d,c,b,a], then ltrim 0 2 leaves [d,c,b], so the oldest is dropped.
            jedis.lpush(key, value);
            // Without a size key the list grows without limit.
            if (jedis.exists(SIZE_PREFIX + key)) {
                jedis.ltrim(key, 0, Long.parseLong(jedis.get(SIZE_PREFIX + key)));
            }
        }
    }

    /**
     * 设置超时时间
     * @param key        要设置的key
     * @param expireTime 过期时间
     */
    public static void expire(String key,long expireTime){
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // Applies only to the list key, not its size key; Redis EXPIRE takes seconds.
            jedis.expire(key,expireTime);
        }
    }

    /**
     * 获取最新数据
     *
     * @param key   要操作的key
     * @return 最新数据
     */
    public static String getNewestOne(String key) {
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
           // Gives null when the list is empty or missing.
           return jedis.lindex(key, 0);
        }
    }

    /**
     * 弹出最新数据
     *
     * @param key   要操作的key
     * @return 最新数据
     */
    public static String popNewestOne(String key) {
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            return jedis.lpop(key);
        }
    }


    /**
     * 获取最旧的数据
     *
     * @param key   要操作的key
     * @return 最旧数据
     */
    public static String getOldOne(String key){
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // Index -1 is the tail, which holds the oldest push.
            return jedis.lindex(key, -1);
        }
    }


    /**
     * 弹出最旧的数据
     *
     * @param key   要操作的key
     * @return 最旧数据
     */
    public static String popOldOne(String key){
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            return jedis.rpop(key);
        }
    }

    /**
     * 获取最新的{@code limit}个数据
     *
     * @param key   要操作的key
     * @param limit 要获取的数据个数
     * @return 最新的limit个数据
     */
    public static List<String> getNewest(String key, int limit) {
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // The lrange end index is inclusive, so limit 3 reads indices 0..2.
            return jedis.lrange(key, 0, limit - 1);
        }
    }


    /**
     * 获取当前缓存的长度
     *
     * @param key  要操作的key
     * @return 当前缓存的长度
     */
    public static long size(String key){
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            return jedis.llen(key);
        }
    }

    /**
     * 删除缓存中所有等于element的元素
     *
     * @param key 要操作的key
     * @param element 要删除的元素
     */
    public static void remove(String key,String element){
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // A count of 0 makes LREM remove every matching element, not just the first.
            jedis.lrem(key, 0, element);
        }
    }

    /**
     * 清除缓存key
     *
     * @param key  要操作的key
     */
    public static void removeKey(String key) {
        try (Jedis jedis = SingletonJedisHolder.getInstance().getPool().getResource()) {
            // KEYS[1] is the size key and KEYS[2] is the list. Both are deleted atomically, and
            // the 2 or 1 result goes unused.
            String luaScript = "if redis.call('exists',KEYS[1]) == 1 then redis.call('del',KEYS[1]);" +
                    "redis.call('del',KEYS[2]) return 2 else redis.call('del',KEYS[2]) return 1 end";

            jedis.eval(luaScript, 2, SIZE_PREFIX + key, key);
        }
    }
}
