package cn.com.norverio.cvf;

/**
 * 版本的状态。其名字保存在meta文件中。
 */
public enum VersionState {
    NORMAL, CHECKOUT, SCHEDULED, DELETED;

    /**
     * 返回此状态的名字。
     * 
     * @return 此状态的名字。
     */
    public String getName() {
        return name();
    }

    /**
     * 返回指定名字的状态。
     * 
     * @param name 状态的名字。
     * @return 指定名字的状态。
     * @throws IllegalArgumentException 如果没有此名字的状态。
     */
    public static VersionState getEnum(String name) {
        return valueOf(name);
    }
}
