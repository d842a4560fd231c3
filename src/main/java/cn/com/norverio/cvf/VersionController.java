package cn.com.norverio.cvf;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * 配置文件的版本控制器。
 */
public interface VersionController {

    /**
     * 打开设置中指定的仓库。仓库中必须有.meta目录。
     * 
     * @param properties 设置。
     * @throws VersionControllerException 如果打开失败。
     */
    void open(Map properties) throws VersionControllerException;

    /**
     * 关闭仓库。
     */
    void close();

    /**
     * @return 每个配置最后一个有效的{@link Version Version}，按id排序。
     */
    Enumeration list() throws VersionControllerException;

    /**
     * @param id 配置的id。
     * @return 此配置所有有效的{@link Version Version}，按版本号排序。
     */
    Enumeration history(String id) throws VersionControllerException;

    /**
     * @param id 配置的id。
     * @return 最后一个有效版本的数据。
     */
    InputStream get(String id) throws VersionControllerException;

    /**
     * @param id 配置的id。
     * @param version 版本号。
     * @return 指定版本的数据。
     */
    InputStream get(String id, int version) throws VersionControllerException;

    /**
     * @param id 配置的id。
     * @param version 版本号。
     * @return 指定的版本。
     */
    Version getVersion(String id, int version) throws VersionControllerException;

    /**
     * @param id 配置的id。
     * @return 最后一个有效的版本。
     */
    Version getVersion(String id) throws VersionControllerException;

    /**
     * 检出。
     * 
     * @param id 配置的id。
     * @param user 用户。
     * @return 检出的版本。如果已经有检出或计划签入的版本，则返回null。
     */
    Version checkout(String id, String user) throws VersionControllerException;

    /**
     * 撤销检出。
     * 
     * @param id 配置的id。
     */
    void undoCheckout(String id) throws VersionControllerException;

    /**
     * 签入。
     * 
     * @param id 配置的id。
     * @param comment 注解。
     * @param data 版本数据。
     */
    void checkin(String id, String comment, InputStream data) throws VersionControllerException;

    /**
     * 计划签入。
     * 
     * @param id 配置的id。
     * @param comment 注解。
     * @param data 版本数据。
     * @param scheduleTime 签入的时间。
     */
    void scheduleCheckin(String id, String comment, InputStream data, Date scheduleTime)
            throws VersionControllerException;

    /**
     * 撤销计划签入。
     * 
     * @param id 配置的id。
     */
    void withdraw(String id) throws VersionControllerException;

    /**
     * 回滚至指定版本。
     * 
     * @param id 配置的id。
     * @param targetVersion 回滚至的版本号。
     * @param comment 回滚的说明，记为新版本的用户；新版本的注解为"rollback from v"加版本号。
     */
    void rollback(String id, int targetVersion, String comment) throws VersionControllerException;
}
