/*
 * Turns the caller's settings map into a repository directory, a version limit and a listener
 * class name, reading each setting once in the constructor. The getters only return those values,
 * and createListener builds a fresh listener instance on every call.
 */
package cn.com.norverio.cvf.impl;

import cn.com.norverio.cvf.CheckinListener;
import cn.com.norverio.cvf.VersionControllerException;

import java.io.File;
import java.util.Map;

/**
 * 由调用者的设置得到的配置器。
 */
class Config {
    /** 仓库目录的设置名。 */
    static final String REPOSITORY = "cvf.repository";
    /** 最大版本个数的设置名，0或未设置表示没有限制。 */
    static final String MAX_VERSION = "cvf.maxVersion";
    /** 监听器类名的设置名。 */
    static final String LISTENER = "cvf.listener";

    private File repository;
    private int maxVersion;
    private String listener;

    /**
     * @param properties 调用者的设置。
     */
    Config(Map properties) {
        // A missing repository setting gives new File(null), which throws NullPointerException; a
        // value that is not a String fails the cast.
        repository = new File((String) properties.get(REPOSITORY));
        String max = (String) properties.get(MAX_VERSION);
        // Integer.parseInt throws NumberFormatException for text such as "two"; "2" gives a limit
        // of 2.
        maxVersion = (null == max) ? 0 : Integer.parseInt(max);
        listener = (String) properties.get(LISTENER);
    }

    /**
     * @return 存放数据文件和.meta目录的仓库目录。
     */
    File getRepository() {
        return repository;
    }

    /**
     * @return 最大版本个数，0表示没有限制。
     */
    int getMaxVersion() {
        return maxVersion;
    }

    /**
     * @return 如果设置中指定了监听器则返回true。
     */
    boolean hasListener() {
        return null != listener;
    }

    /**
     * 创建设置中指定的监听器的一个新实例。
     * 
     * @return 新的监听器。
     * @throws VersionControllerException 如果无法创建此监听器。
     */
    CheckinListener createListener() throws VersionControllerException {
        try {
            // Any failure is wrapped in the library's exception, because catching Exception also
            // catches the ClassCastException from a class that is not a CheckinListener. Other
            // failures include an unknown class name and a class without an accessible no-argument
            // constructor.
            return (CheckinListener) Class.forName(listener).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new VersionControllerException("Failed to create the listener " + listener, ex);
        }
    }
}
