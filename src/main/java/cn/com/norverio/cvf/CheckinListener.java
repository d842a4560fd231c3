package cn.com.norverio.cvf;

import java.io.InputStream;

/**
 * 签入的监听器。其类名写在设置中，每次签入时创建一个新的实例。
 */
public interface CheckinListener {

    /**
     * 一个版本签入后被调用。
     * 
     * @param version 签入的版本。
     * @param data 此版本保存的数据。
     * @throws VersionControllerException 如果处理失败。
     */
    void handleCheckin(Version version, InputStream data) throws VersionControllerException;
}
