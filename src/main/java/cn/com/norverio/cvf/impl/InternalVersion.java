/*
 * Holds one version's number, state, timestamp, user, comment and data file name, and can be tied
 * to the version element of the meta XML so that its setters write through to that element. String
 * getters return "" for null fields, which addVersion relies on when it copies them into
 * attributes. getData opens the version's data file in a given repository, and setXmlData loads
 * the fields from an element.
 */
package cn.com.norverio.cvf.impl;

import cn.com.norverio.cvf.Version;
import cn.com.norverio.cvf.VersionControllerException;
import cn.com.norverio.cvf.VersionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * 实现接口{@link cn.com.norverio.cvf.Version Version}。用于内部操作。
 */
class InternalVersion implements Version, Constants {
    /**
     * 此InternalVersion所属InternalConfiguration的id。
     */
    private String configurationId;
    /**
     * 此InternalVersion的版本号。
     */
    private int id;
    /**
     * 此InternalVersion的状态。
     */
    private VersionState state;
    /**
     * 此InternalVersion的时间戳。
     */
    private Date timestamp;
    /**
     * 操作此InternalVersion的用户。
     */
    private String user;
    /**
     * 此InternalVersion的注解。
     */
    private String comment;
    /**
     * 此InternalVersion的数据文件的名字。
     */
    private String filename;
    /**
     * InternalVersion在xml文档中的元素。用于更新文档。
     */
    private Element xmlData;

    /**
     * 创建一个InternalVersion。
     * 
     * @param configurationId InternalConfiguration的id。
     * @param id 版本号。
     * @param state 版本状态。
     * @param timestampString 以{@link cn.com.norverio.cvf.impl.Constants#TIMESTAMP_FORMAT TIMESTAMP_FORMAT}格式表示的时间戳字符串。
     * @param user 用户信息。
     * @param comment 注解。
     * @param filename 数据文件的名字。
     * @throws VersionControllerException 如果时间戳无效。
     */
    InternalVersion(String configurationId, int id, VersionState state, String timestampString,
            String user, String comment, String filename) throws VersionControllerException {
        try {
            this.configurationId = configurationId;
            this.id = id;
            this.state = state;
            // The string must match TIMESTAMP_FORMATTER; a parse error is wrapped.
            this.timestamp = TIMESTAMP_FORMATTER.parse(timestampString);
            this.user = user;
            this.comment = comment;
            this.filename = filename;
        } catch (ParseException ex) {
            throw new VersionControllerException(ex);
        }
    }

    /**
     * 创建一个InternalVersion。此构造方法
     * 不包含时间戳、注释和文件名信息。
     * 
     * @param configurationId InternalConfiguration的id。
     * @param id 版本号。
     * @param state 版本状态。
     * @param user 用户。
     */
    InternalVersion(String configurationId, int id, VersionState state, String user) {
        // Timestamp, comment, filename and xmlData stay null, so the string getters report ""
        // until they are set.
        this.configurationId = configurationId;
        this.id = id;
        this.state = state;
        this.user = user;
    }

    /**
     * 基于一个InternalVersion创建另一个InternalVersion。
     * 
     * @param configurationId InternalConfiguration的id。
     * @param id 版本号。
     * @param version 基版本。
     */
    InternalVersion(String configurationId, int id, InternalVersion version) {
        // The base's field values are copied, including a reference to the same Date, but not
        // xmlData, so the copy is not tied to any element.
        this.configurationId = configurationId;
        this.id = id;
        this.state = version.state;
        this.timestamp = version.timestamp;
        this.user = version.user;
        this.comment = version.comment;
        this.filename = version.filename;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public int getId() {
        return id;
    }

    public VersionState getState() {
        return state;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * 以{@link cn.com.norverio.cvf.impl.Constants#TIMESTAMP_FORMAT TIMESTAMP_FORMAT}指定的格式返回当前版本的时间戳。
     * 
     * @return 以指定的格式返回当前版本的时间戳。如果时间戳无效(空），那么返回""。
     */
    public String getTimestampString() {
        // Null gives "", which setXmlData could not parse back.
        return (null == timestamp) ? "" : TIMESTAMP_FORMATTER.format(timestamp);
    }

    /**
     * 返回操作此InternalVersion的用户。
     * 
     * @return 操作此InternalVersion的用户。如果用户信息无效(空)，则返回""。
     */
    public String getUser() {
        return (null == user) ? "" : user;
    }

    /**
     * 返回此InternalVersion的注解。
     * 
     * @return 此InternalVersion的注解。如果注解无效(空),则返回""。
     */
    public String getComment() {
        return (null == comment) ? "" : comment;
    }

    /**
     * 返回此InternalVersion的数据文件名字。
     * 
     * @return 此InternalVersion的数据文件的名字。如果数据文件名字无效(空)，则返回""。
     */
    public String getFilename() {
        return (null == filename) ? "" : filename;
    }

    /**
     * 从指定的仓库中获取此InternalVersion的数据流。
     * 
     * @param repository 仓库。
     * @return 相应的数据流。如果数据文件名字为空,则返回null。
     * @throws VersionControllerException 如果无法获得数据流。
     */
    public InputStream getData(File repository) throws VersionControllerException {
        // Null or empty filename gives a null stream; a missing file raises FileNotFoundException,
        // wrapped below, and the caller closes the returned stream.
        if (null == filename || 0 == filename.length())
            return null;
        try {
            File datafile = new File(repository, getFilename());
            return new FileInputStream(datafile);
        } catch (IOException ex) {
            throw new VersionControllerException(ex);
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof InternalVersion))
            return false;

        InternalVersion other = (InternalVersion) obj;
        // Timestamp and xmlData are left out of the comparison, and a null string field equals an
        // empty one because the getters are used.
        return (getConfigurationId().equals(other.getConfigurationId())
                && getId() == other.getId() && getState() == other.getState()
                && getUser().equals(other.getUser()) && getComment().equals(other.getComment()) 
                && getFilename().equals(other.getFilename()) );
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Version { ");
        sb.append("configurationId = ").append(getConfigurationId());
        sb.append(", id = ").append(getId());
        // The state must be set, as its name is read here.
        sb.append(", state = ").append(getState().getName());
        sb.append(", timestamp = ").append(getTimestampString());
        sb.append(", user = ").append(getUser());
        sb.append(", comment = ").append(getComment());
        sb.append(", filename = ").append(getFilename());
        sb.append("}");
        return sb.toString();
    }

    /**
     * 返回此InternalVersion在xml文档中的元素。
     * 
     * @return 此InternalVersion在xml文档中的元素。
     */
    Element getXmlData() {
        return xmlData;
    }

    /**
     * 设置此InternalVersion在meta文件中对应的xml元素，并根据该元素
     * 设置timestamp, user, comment, filename属性。
     * 
     * @param xmlData xml元素。
     * @throws VersionControllerException 如果时间戳在转换过程中发生问题。
     */
    void setXmlData(Element xmlData) throws VersionControllerException {
        try {
            // xmlData is assigned before parsing, so a bad timestamp still leaves the element
            // attached.
            this.xmlData = xmlData;
            // A missing attribute reads as an empty string: the timestamp must be present and
            // parseable, and user, comment and filename become "" rather than null.
            this.timestamp = TIMESTAMP_FORMATTER.parse(xmlData.getAttribute("timestamp"));
            this.user = xmlData.getAttribute("user");
            this.comment = xmlData.getAttribute("comment");
            this.filename = xmlData.getAttribute("filename");
        } catch (ParseException ex) {
            throw new VersionControllerException(ex);
        }
    }

    /**
     * 设置此InternalVersion的状态。如果相关的xml元素不为空，那么xml元素的状态也会被更新。
     * 
     * @param state 某个VersionState。
     */
    void setState(VersionState state) {
        this.state = state;
        // Keeps the element's state attribute in step with the field when attached.
        if (null != xmlData)
            xmlData.setAttribute("state", state.getName());
    }

    /**
     * 设置此InternalVersion的时间戳。如果xmlData不为null，那么xmlData的时间戳也将
     * 会被更新。
     * 
     * @param timestamp 新的时间戳。
     */
    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        if (null != xmlData)
            xmlData.setAttribute("timestamp", TIMESTAMP_FORMATTER.format(timestamp));
    }

    /**
     * 设置此InternalVersion的时间戳。如果xmlData不为null，那么xmlData的时间戳也将
     * 会被更新。
     * 
     * @param timestampString 新的时间戳。
     * @throws ParseException 如果指定日期的形式不正确。
     */
    void setTimestamp(String timestampString) throws ParseException {
        // Parsing happens first, so an invalid string throws before the field or the element
        // changes.
        this.timestamp = TIMESTAMP_FORMATTER.parse(timestampString);
        if (null != xmlData)
            xmlData.setAttribute("timestamp", timestampString);
    }

    /**
     * 设置此InternalVersion的用户信息。如果xmlData不为null，那么
     * xmlData的用户信息也将被更新。
     * 
     * @param user 操作此InternalVersion的用户信息。
     */
    void setUser(String user) {
        this.user = user;
        if (null != xmlData)
            xmlData.setAttribute("user", user);
    }

    /**
     * 设置此InternalVersion的注解。如果xmlData不为null，则xmlData的注解也将被更新。
     * 
     * @param comment 此InternalVersion的注解。
     */
    void setComment(String comment) {
        this.comment = comment;
        if (null != xmlData)
            xmlData.setAttribute("comment", comment);
    }

    /**
     * 设置此InternalVersion的文件名。
     * 
     * @param filename 此InternalVersion的文件名。
     */
    void setFilename(String filename) {
        this.filename = filename;
        // Like the other setters, the element's filename attribute is updated too when attached.
        if (null != xmlData)
            xmlData.setAttribute("filename", filename);
    }
}
