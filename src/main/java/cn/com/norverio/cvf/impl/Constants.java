package cn.com.norverio.cvf.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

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
     */
    DateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat(TIMESTAMP_FORMAT);
}
