/*
 * Lazily builds one shared JedisPool on the first getInstance call. It takes the host from the
 * classpath resource redis.properties and guards creation with double-checked locking on a
 * volatile field. RedisFIFOCache borrows every connection from this pool.
 */
package icu.zhhll.redis;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * jedis实例生成器
 *
 */
final class SingletonJedisHolder {

    /**
     * volatile lets threads that skip the lock see a fully constructed instance.
     */
    private static volatile SingletonJedisHolder instance = null;

    private final JedisPool pool;

    private SingletonJedisHolder(Properties properties) {
        // Fixed pool limits: at most 500 connections and 100 idle ones, a 2-second wait when
        // exhausted, and a validation check on each borrow.
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxIdle(100);
        jedisPoolConfig.setMaxTotal(500);
        jedisPoolConfig.setMinIdle(0);
        jedisPoolConfig.setMaxWait(Duration.ofSeconds(2));
        jedisPoolConfig.setTestOnBorrow(true);
        // Expects "host:port"; a value without a colon fails at splitHostPort[1] with
        // ArrayIndexOutOfBoundsException.
        String host = properties.getProperty("redis.host", "127.0.0.1:6379");
        String[] splitHostPort = host.split(":");
        pool = new JedisPool(jedisPoolConfig, splitHostPort[0], Integer.parseInt(splitHostPort[1]));
    }

    public static SingletonJedisHolder getInstance() {
        if (instance == null) {
            // The lock is RedisFIFOCache's class object, so any other code synchronizing on that
            // class shares it.
            synchronized (RedisFIFOCache.class) {
                if (instance == null) {
                    Properties properties = readProp();
                    instance = new SingletonJedisHolder(properties);
                }
            }
        }
        return instance;
    }


    private static Properties readProp() {
        Properties prop = new Properties();
        // If the resource is absent the stream is null, and Properties.load throws
        // NullPointerException, which this catch does not wrap.
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("redis.properties")) {
            prop.load(is);
        } catch (IOException e) {
            throw new RuntimeException("读取redis.properties失败", e);
        }
        return prop;
    }

    /**
     * Shared by all callers, who must close each borrowed Jedis to return it to the pool.
     */
    public JedisPool getPool() {
        return pool;
    }
}
