package cn.com.norverio.cvf;

import java.util.Date;

/**
 * 某个配置的一个版本。
 */
public interface Version {

    /**
     * @return 此版本所属配置的id。
     */
    String getConfigurationId();

    /**
     * @return 版本号。
     */
    int getId();

    /**
     * @return 版本状态。
     */
    VersionState getState();

    /**
     * @return 时间戳。
     */
    Date getTimestamp();

    /**
     * @return 操作此版本的用户。
     */
    String getUser();

    /**
     * @return 此版本的注解。
     */
    String getComment();
}
