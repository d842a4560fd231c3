/*
 * Checked exception declared by the VersionController operations and by
 * CheckinListener.handleCheckin; it carries a message, a cause, or both.
 */
package cn.com.norverio.cvf;

/**
 * 版本控制操作失败时抛出的异常。
 */
public class VersionControllerException extends Exception {

    public VersionControllerException(String message) {
        super(message);
    }

    public VersionControllerException(Throwable cause) {
        super(cause);
    }

    public VersionControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
