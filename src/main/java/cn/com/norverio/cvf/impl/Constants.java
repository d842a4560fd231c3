package cn.com.norverio.cvf.impl;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 内部使用的常量。
 */
interface Constants {
    /**
     * meta文件中时间戳的格式。
     */
    String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * 以{@link #TIMESTAMP_FORMAT TIMESTAMP_FORMAT}转换时间戳。
     * 计划任务的线程与调用者共用此实例，所以须是线程安全的。
     */
    FastDateFormat TIMESTAMP_FORMATTER = FastDateFormat.getInstance(TIMESTAMP_FORMAT);
}
