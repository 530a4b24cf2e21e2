/*
 * Holds a shared, thread-safe formatter for the yyyy-MM-dd HH:mm:ss pattern in a class that cannot
 * be instantiated.
 */
package icu.zhhll.util.time;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 日期工具
 *
 */
public final class DatesUtil {

    /**
     * 常用日期时间格式 yyyy-MM-dd HH:mm:ss,线程安全
     */
    public static final FastDateFormat FORMAT_NORMAL_DATETIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private DatesUtil() {
        throw new IllegalStateException("不需要实例化");
    }
}
