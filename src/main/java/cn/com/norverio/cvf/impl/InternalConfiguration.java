/*
 * Keeps the version history of one configuration: an XML meta file lists each version's id, state,
 * timestamp, user, comment and data file name, and each version's data sits in the repository in a
 * file named after the configuration id and version number. The sorted list of InternalVersion
 * objects and the DOM document share the same version elements, so an edit made through a version
 * is also an edit to doc. A version starts as CHECKOUT and becomes NORMAL through checkin, or
 * SCHEDULED through scheduleCheckin, whose Task on a shared daemon timer later makes it NORMAL;
 * undoCheckout, and withdraw through Task.cancel, drop it. Adding and removing versions write the
 * meta file from a cloned root first and change doc, the list and the data files only after that
 * write succeeds, pruning old versions beyond the configured maximum. The operations synchronize
 * on the instance, and the timer task takes the same lock.
 */
package cn.com.norverio.cvf.impl;

import cn.com.norverio.cvf.Version;
import cn.com.norverio.cvf.VersionControllerException;
import cn.com.norverio.cvf.VersionState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 内部使用的Configuration
 */
class InternalConfiguration implements Constants {
    /**
     * One logger for all configurations; it only records warnings from the timer task and from
     * removeVersion.
     */
    private static Log log = LogFactory.getLog(InternalConfiguration.class);
    
    /**
     * 与某个version相关的timer Task，用来处理scheduled checkin。
     */
    class Task extends TimerTask {
        /** 此Task所触发的Version。 */
        private InternalVersion version;

        Task(InternalVersion version) {
            this.version = version;
        }

        InternalVersion getVersion() {
            return version;
        }

        /**
         * Runs on the shared timer thread at the scheduled time, under the configuration's lock, and
         * first saves the version as NORMAL. A task that is no longer the configuration's current
         * one, because it was withdrawn or its configuration closed, does nothing. If anything
         * throws before NORMAL is written, cancel() removes the whole version and its data file;
         * a later failure, such as the listener's, leaves the checkin in place.
         */
        public void run() {
            synchronized (InternalConfiguration.this) {
                if (this != scheduleCheckinTask)
                    return;
                try {
                    // 设置版本号状态为正常
                    setVersionState(version, VersionState.NORMAL, new Date(), null);

                    // getData gives null when the version has no filename, which is why the stream
                    // is null-checked before closing; the listener then receives null.
                    InputStream in = version.getData(config.getRepository());
                    try {
                        // createListener is called once for each checkin, and only when the config
                        // reports a listener.
                        if (config.hasListener())
                            config.createListener().handleCheckin(version, in);
                    } finally {
                        if (null != in)
                            in.close();
                    }
                } catch (Exception ex) {
                    log.warn("Failed to run ScheduleCheckinTask.", ex);
                    if (VersionState.NORMAL != version.getState())
                        cancel();
                }
            }
        }

        /**
         * Cancelling also drops the version from the meta file, the in-memory list and the
         * repository, before the timer task is stopped. If the version can't be dropped, the task
         * is kept and false is returned. withdraw() relies on this to discard a scheduled checkin.
         */
        public boolean cancel() {
            if (!removeVersion(version))
                return false;
            super.cancel();
            return true;
        }
    }

    /**
     * 计划任务构造。
     */
    private static Timer timer = new Timer(true);
    /**
     * meta文件的路径。
     */
    private File path;
    /**
     * 配置器实例。
     */
    private Config config;
    /**
     * xml文档。meta文件的dom模型。
     */
    private Document doc;
    /**
     * Configuration的id。
     */
    private String id;

    /**
     * 存储所有的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}，按版本号排序。
     */
    private ArrayList versions = new ArrayList();
    /**
     * 计划任务
     */
    private Task scheduleCheckinTask;
    
    /**
     * 创建一个新的空的InternalConfiguration。
     * 
     * @param id 此InternalConfiguration的id。
     * @param path meta文件所在的目录。
     * @param config 相关的Config实例。
     * @throws VersionControllerException 如果在创建新的InternalConfiguration时发生异常。
     */
    InternalConfiguration(String id, File path, Config config) throws VersionControllerException {
        try {
            // The meta file is named after the id in the given directory; nothing is written to it
            // until the first addVersion saves.
            this.path = new File(path, id + ".meta");
            this.config = config;
            this.id = id;
            // The new document holds only the root configuration element with the id; addVersion
            // appends the version elements.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("configuration");
            root.setAttribute("id", this.id);
            doc.appendChild(root);
        } catch (Exception ex) {
            throw new VersionControllerException(ex);
        }
    }
    
    /**
     * 装载一个存在的InternalConfiguration。
     * 
     * @param path meta文件的路径。
     * @param config Config实例。
     */
    InternalConfiguration(File path, Config config) throws VersionControllerException {
        // Here path is the meta file itself, not its directory, and the id is read from the root
        // element by load.
        this.path = path;
        this.config = config;
        load();
    }

    /**
     * 返回此InternalConfiguration的id。
     * 
     * @return 此InternalConfiguration的id。
     */
    String getId() {
        return id;
    }

    /**
     * 返回最后一个有效(未标记为删除)的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * 
     * @return 最后一个有效的InternalVersion。可能为空。 
     */
    synchronized InternalVersion getLastActiveVersion() {
        // The list is sorted by ascending id, so walking backwards finds the newest first: ids 0,
        // 1, 2 with 2 DELETED give version 1.
        for (int i = versions.size() - 1; i >= 0; i--) {
            InternalVersion version = (InternalVersion) versions.get(i);
            if (VersionState.DELETED != version.getState())
                return version;
        }
        return null;
    }

    /**
     * 返回指定的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * 
     * @param id 版本号。
     * @return 指定的InternalVersion。可能为空。
     */
    synchronized InternalVersion getVersion(int id) {
        // Linear scan that also matches DELETED versions, unlike getAllVersions.
        for (Iterator it = versions.iterator(); it.hasNext(); ) {
            InternalVersion version = (InternalVersion) it.next();
            if (id == version.getId())
                return version;
        }
        return null;
    }

    /**
     * 返回指定版本的数据流。
     * 
     * @param version 某个版本。
     * @return 指定版本的数据流。
     * @throws VersionControllerException 如果在获取指定版本的数据流时发生异常。
     */
    synchronized InputStream getVersionData(Version version) throws VersionControllerException {
        // A null version is reported as the configuration having no active version.
        if (null == version)
            throw new VersionControllerException("There is no active version in " + getId());
        // Only InternalVersion instances are accepted; the stream is null when the version has no
        // filename, and the caller must close it.
        return ((InternalVersion) version).getData(config.getRepository());
    }

    /**
     * 返回指定版本号的指定版本的数据流。
     * 
     * @param id 待获取版本的版本号。
     * @return 指定版本的数据流。
     * @throws VersionControllerException 如果在获取此版本的数据流的过程中发生异常，或者不存在此版本。
     */
    synchronized InputStream getVersionData(int id) throws VersionControllerException {
        InternalVersion version = getVersion(id);
        if (null == version)
            throw new VersionControllerException(
                    "Can't find the version whose id is " + id + " in " + getId());

        return version.getData(config.getRepository());
    }

    /**
     * 返回所有有效的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * 
     * @return 所有有效的InternalVersion。
     */
    synchronized Enumeration getAllVersions() {
        // Copying into a new list makes the enumeration a snapshot taken under the lock,
        // unaffected by later changes to versions.
        ArrayList list = new ArrayList();
        for (Iterator it = versions.iterator(); it.hasNext(); ) {
            InternalVersion version = (InternalVersion) it.next();
            if (VersionState.DELETED != version.getState())
                list.add(version);
        }

        return Collections.enumeration(list);
    }

    /**
     * 检查此InternalConfiguration的完整性。
     * 
     * @throws VersionControllerException 如果检查的过程中发生异常，或者存在一个版本的数据文件不存在。
     */
    synchronized void validate() throws VersionControllerException {
        try {
            Enumeration e = getAllVersions();
            while (e.hasMoreElements()) {
                InternalVersion version = (InternalVersion) e.nextElement();

                // CHECKOUT versions are skipped because their data file is only written by checkin
                // or scheduleCheckin.
                if (VersionState.NORMAL == version.getState() || VersionState.SCHEDULED == version.getState()) {
                    // A missing data file makes getData throw; a null stream means the version has
                    // no filename, which is reported below.
                    InputStream in = getVersionData(version);
                    if (null == in)
                        throw new VersionControllerException(
                                "The data file is nonexistant. configueationid = " + getId()
                                        + ", versionNumber = " + version.getId()
                                        + ", filename = " + version.getFilename());
                    // The stream is opened only to prove the file can be read, then closed at
                    // once.
                    in.close();
                }
            }
        } catch (IOException ie) {
            throw new VersionControllerException(ie);
        }
    }

    /**
     * 检出操作。
     * 
     * @param user 用户。
     * @return 检出的版本。如果上一个版本不为空并且不为NORMAL状态，则返回null。
     * @throws VersionControllerException 如果增加版本的过程中发生异常。
     */
    synchronized InternalVersion checkout(String user) throws VersionControllerException {
        InternalVersion lastActiveVersion = getLastActiveVersion();
        // Checkout is refused with null, not an exception, while the newest active version is in
        // any state other than NORMAL, such as CHECKOUT or SCHEDULED; with no versions or only
        // DELETED ones it proceeds.
        if (null != lastActiveVersion && VersionState.NORMAL != lastActiveVersion.getState())
            return null;

        // The id is one past the last listed version, DELETED ones included, and 0 for an empty
        // configuration; the new version has no data file name until checkin.
        InternalVersion version = new InternalVersion(getId(), getNextVersionId(),
                VersionState.CHECKOUT, user);
        version.setTimestamp(new Date());
        // addVersion writes the meta file first and may prune the oldest versions to make room.
        addVersion(version);

        return version;
    }

    /**
     * 检出撤销操作。
     */
    synchronized void undoCheckout() throws VersionControllerException {
        InternalVersion lastActiveVersion = getLastActiveVersion();
        if (null == lastActiveVersion || VersionState.CHECKOUT != lastActiveVersion.getState())
            throw new VersionControllerException(
                    "The state of last active version of " + getId()
                            + " isn't CHECKOUT. The last active version is "
                            + lastActiveVersion);

        // Removal also deletes any data file; a failed meta save leaves the CHECKOUT entry in
        // place.
        if (!removeVersion(lastActiveVersion))
            throw new VersionControllerException("Failed to remove " + lastActiveVersion);
    }

    /**
     * 签入操作。
     * 
     * @param comment 注释。
     * @param data 版本数据的数据流。
     * @throws VersionControllerException 如果VersionState不是CHECKOUT。
     */
    synchronized void checkin(String comment, InputStream data) throws VersionControllerException {
        InternalVersion lastActiveVersion = getLastActiveVersion();
        if (null == lastActiveVersion || VersionState.CHECKOUT != lastActiveVersion.getState())
            throw new VersionControllerException(
                    "The state of last active version of " + getId()
                            + " isn't CHECKOUT. The last active version is "
                            + lastActiveVersion);

        // saveData sets the filename, which also writes it into the version element, so the
        // following meta save records it together with the NORMAL state.
        saveData(lastActiveVersion, data);
        setVersionState(lastActiveVersion, VersionState.NORMAL, new Date(), comment);
        // The version is already NORMAL and saved before the listener runs, so a failure here does
        // not undo the checkin.
        if (config.hasListener()) {
            try {
                // getFilename matches the data file name, since saveData stores
                // datafile.getName().
                FileInputStream in = new FileInputStream(new File(
                        config.getRepository(), lastActiveVersion.getFilename()));
                try {
                    config.createListener().handleCheckin(lastActiveVersion, in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                throw new VersionControllerException(ex);
            }
        }
    }

    /**
     * 计划签入操作。
     * 
     * @param timestamp 启动checkin操作的时间戳。
     * @param comment 注释。
     * @param data 版本数据的数据流。
     * @throws VersionControllerException 如果版本状态不为CHECKOUT。
     */
    synchronized void scheduleCheckin(Date timestamp, String comment, InputStream data) throws VersionControllerException {
        InternalVersion lastActiveVersion = getLastActiveVersion();
        if (null == lastActiveVersion || VersionState.CHECKOUT != lastActiveVersion.getState())
            throw new VersionControllerException(
                    "The state of last active version of " + getId()
                            + " isn't CHECKOUT. The last active version is "
                            + lastActiveVersion);

        // Data and the SCHEDULED state are stored now; the stored timestamp is what load uses to
        // reschedule after a restart.
        saveData(lastActiveVersion, data);
        setVersionState(lastActiveVersion, VersionState.SCHEDULED, timestamp, comment);
        // 建立scheduled checkin任务
        scheduleCheckinTask = new Task(lastActiveVersion);
        // A timestamp already in the past makes the timer run the task as soon as it can.
        timer.schedule(scheduleCheckinTask, timestamp);
    }

    /**
     * 撤销计划签入操作。
     * 
     * @throws VersionControllerException 如果版本的VersionState不为SCHEDULED。
     */
    synchronized void withdraw() throws VersionControllerException {
        InternalVersion lastActiveVersion = getLastActiveVersion();
        if (null == lastActiveVersion || VersionState.SCHEDULED != lastActiveVersion.getState())
            throw new VersionControllerException(
                    "The state of last active version of " + getId()
                            + " isn't SCHEDULED. The last active version is "
                            + lastActiveVersion);

        if (null != scheduleCheckinTask) {
            // Task.cancel drops the version entry and its data file; if the meta save fails the
            // task stays scheduled.
            if (!scheduleCheckinTask.cancel())
                throw new VersionControllerException("Failed to withdraw " + lastActiveVersion);
            // Clearing the field makes the task return early if it is already waiting for the lock
            // to run.
            scheduleCheckinTask = null;
        }
    }

    /**
     * 关闭此InternalConfiguration。尚未执行的计划签入任务不再执行，重新装载时会根据meta文件重新建立。
     */
    synchronized void close() {
        // The timer task stays queued, but Task.run compares itself to this field and returns
        // without acting once it is null; the SCHEDULED entry stays in the meta file.
        scheduleCheckinTask = null;
    }
    
    /**
     * 回滚操作。
     * 
     * @param user 用户。
     * @param id 回滚至版本号。
     * @throws VersionControllerException 如果指定的版本号不存在或者检出当前版本失败。
     */
    synchronized void rollback(String user,int id) throws VersionControllerException {
    	// The target is looked up among all versions, DELETED ones included.
    	InternalVersion version = getVersion(id);
    	if(null == version)
    		throw new VersionControllerException(
                    "Can't find the version whose id is " + id + " in " + getId());
    
        // The target's data is opened before checking out, because the checkout may prune the
        // target and its data file to stay within the maximum.
        InputStream in = getVersionData(version);
        try {
            try {
                // Example: with versions 0 to 3 all NORMAL, rolling back to 1 creates version 4
                // holding version 1's data and the comment "rollback from v1".
                if(null == checkout(user))
                    throw new VersionControllerException(
                            "Failed to checkout current version. The last active version is " 
                            + getLastActiveVersion());

                checkin("rollback from v" + id, in);
            } finally {
                // The target's stream is closed on every path, including a refused checkout.
                if (null != in)
                    in.close();
            }
        } catch (IOException ex) {
            throw new VersionControllerException(ex);
        }
    }

    /**
     * 将meta文件装入此InternalConfiguration。
     * 
     * @throws VersionControllerException 如果装入过程中发生异常。
     */
    private void load() throws VersionControllerException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The input stream is closed even when parsing fails.
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                doc = builder.parse(in);
            } finally {
                in.close();
            }
    
            // 读取必要的Configuration信息
            Element root = doc.getDocumentElement();
            // The configuration id comes from the root element's attribute, not from the meta file
            // name.
            id = root.getAttribute("id");
    
            // 读取Version信息
            NodeList versionElements = root.getElementsByTagName("version");
    
            // 解析并装入Version
            for (int i = 0; i < versionElements.getLength(); i++) {
                // getElementsByTagName returns every version element below the root, in document
                // order.
                Element e = (Element) versionElements.item(i);
                // Each element needs an integer id, a known state name and a parseable timestamp;
                // one bad element fails the whole load.
                InternalVersion version = parseVersion(e);
                versions.add(version);
            }
    
            // 将版本按编号排序
            Collections.sort(versions, new Comparator() {
                // Ascending id order lets the newest-first lookups walk the list from its end.
                public int compare(Object a, Object b) {
                    InternalVersion versionA = (InternalVersion) a;
                    InternalVersion versionB = (InternalVersion) b;
                    return versionA.getId() - versionB.getId();
                }
            });
            
            // 检查最大版本号，清除多余的版本文件
            ArrayList al = checkMaxVersion();
            // Load prunes to the full maximum, unlike addVersion's maximum minus one, and rewrites
            // the meta file only when something is dropped.
            if(al.size() > 0)
            	removeVersions(al);

    
            // 检查是否需要重新创建计划任务
            InternalVersion lastActiveVersion = getLastActiveVersion();
            // Only the newest active version is rescheduled, at its stored timestamp.
            if (null != lastActiveVersion && VersionState.SCHEDULED == lastActiveVersion.getState()) {
                scheduleCheckinTask = new Task(lastActiveVersion);
                timer.schedule(scheduleCheckinTask, lastActiveVersion.getTimestamp());
            }
        } catch (Exception ex) {
            throw new VersionControllerException(ex);
        }
    }

    /**
     * 解析指定{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * <p>对InternalVersion中各属性的验证规则：
     * <li> id必须为整数。</li>
     * <li> VersionState的名字必须正确。</li>
     * <li> timestamp必须为"${@link cn.com.norverio.cvf.impl.Constants#TIMESTAMP_FORMAT}"指定的合法日期。</li>
     * 
     * @param version 版本信息的xml元素。
     * @return 指定的InternalVersion对象。
     * @throws VersionControllerException 如果验证失败。
     */
    private InternalVersion parseVersion(Element version) throws VersionControllerException {
        try {
            // A missing id attribute reads as an empty string, which parseInt rejects; the
            // exception is wrapped below.
            int id = Integer.parseInt(version.getAttribute("id"));
            VersionState state = VersionState.getEnum(version.getAttribute("state"));
            String user = version.getAttribute("user");
            InternalVersion verobj = new InternalVersion(getId(), id, state, user);

            // setXmlData reads timestamp, user, comment and filename from the element and keeps it
            // for later edits.
            verobj.setXmlData(version);

            return verobj;
        } catch (Exception ex) {
            throw new VersionControllerException("Failed to parse version element.", ex);
        }
    }

    /**
     * 增加一个{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}至此InternalConfiguration中，并写入meta文件。
     * 
     * @param version 待增加的版本。
     * @throws VersionControllerException 如果在增加过程中发生异常。
     */
    private void addVersion(InternalVersion version) throws VersionControllerException {
        // Pruning to one less than the maximum leaves room for the new element: with a maximum of
        // 3 and active versions 0, 1, 2, version 0 is dropped and 1, 2 and the new one stay. The
        // meta file is written from a clone before doc or versions change, so a failed save leaves
        // memory untouched.
        Element element = doc.createElement("version"); // <version>
        element.setAttribute("id", Integer.toString(version.getId())); // <id>
        element.setAttribute("state", version.getState().getName()); // <state>
        // Null fields become empty strings through the getters; checkout sets the timestamp before
        // calling here, and comment and filename start empty.
        element.setAttribute("timestamp", version.getTimestampString()); // <timestamp>
        element.setAttribute("user", version.getUser()); // <user>
        element.setAttribute("comment", version.getComment()); // <comment>
        element.setAttribute("filename", version.getFilename()); // <filename>
        
        // 检查最大版本个数，对多余的版本（包括已经删除的版本）进行清理
        ArrayList al = checkMaxVersion(config.getMaxVersion()-1);

        // 拷贝一份原来的node，供版本控制meta文件的mv处理使用
        Element root = cloneRoot(al);
        
        // 将新的checkout node插入到新的root中
        root.appendChild(element);

        // 存储meta文件
        saveMeta(root);
       
        // 删除多余的版本
        for(Iterator it = al.iterator();it.hasNext();){
        	InternalVersion v = (InternalVersion) it.next();
        	
        	// 移除xml节点
        	doc.getDocumentElement().removeChild(v.getXmlData());
        	// Pruned entries leave doc and the list only after the meta save has succeeded; the
        	// data file is deleted if present and the result of delete is not checked.
        	versions.remove(v);
        	
        	// 清除版本文件
        	File datafile = getDataFile(v);
            if (datafile.exists() && datafile.isFile())
                datafile.delete();
        }
        
        // 更新doc 和 xml data
        doc.getDocumentElement().appendChild(element);
        // setXmlData parses the timestamp attribute back, so the version must carry a timestamp,
        // and from now on its setters edit this element inside doc.
        version.setXmlData(element);

        // 更新 versions
        versions.add(version);
    }
    
    /**
     * 从此InternalConfiguration中删除指定的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * 
     * @param version 待删除的InternalVersion。
     * @return 如果删除成功则返回true，否则返回false。
     */
    private boolean removeVersion(InternalVersion version) {
    	// 组织需要保存到meta文件中的node
    	ArrayList al = new ArrayList();
    	// A one-element list makes cloneRoot leave out just this version.
    	al.add(version);
        Element root = cloneRoot(al);
        
        // 保存meta文件
        try {
			// A failed meta save is logged and reported as false rather than thrown, and doc and
			// versions stay unchanged.
			saveMeta(root);
		} catch (Exception e) {
			log.warn("Failed to save meta file.", e);
			return false;
		}
        
        // 更改doc将删除有效节点，并从versions中删除这个对象
		doc.getDocumentElement().removeChild(version.getXmlData());
		// The data file is deleted only after the entry is gone from doc and memory.
		versions.remove(version);
		
        File datafile = getDataFile(version);
        if (datafile.exists() && datafile.isFile())
            datafile.delete();

        return true;
    }
    
    /**
     * 从此InternalConfiguration中删除指定的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}的列表。
     * 
     * @param al 待删除的InternalVersion列表。
     * @throws VersionControllerException 如果删除过程中出现异常。
     */
    private void removeVersions(ArrayList al) throws VersionControllerException {
    	// 组织需要保存到meta文件中的node
        if(al.size() > 0){
        
        	// 保存meta文件
        	saveMeta(cloneRoot(al));
	        
	        // 更改doc将删除有效节点，并从versions中删除这个对象
	        for(Iterator it = al.iterator();it.hasNext();){
				// Unlike removeVersion, a failed meta save is thrown before anything is removed.
				InternalVersion version = (InternalVersion) it.next();
	        	doc.getDocumentElement().removeChild(version.getXmlData());
				versions.remove(version);
				
	            File datafile = getDataFile(version);
	            if (datafile.exists() && datafile.isFile())
	                datafile.delete();
	        }
        }
    }
    
    /**
     * 更新{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}的state和timestamp并将更新后的数据保存到文件中。
     * 
     * @param version 待更新的InternalVersion。
     * @param state 待设定的VersionState。
     * @param timestamp 待设定的timestamp。
     * @param comment 如果传入null，则忽略此值，使用原先的值。
     * @throws VersionControllerException 如果设定过程中发生异常。
     */
    private void setVersionState(InternalVersion version, VersionState state, Date timestamp, String comment) throws VersionControllerException {
    	// The shared element is edited before saving, because saveMeta serializes doc itself. The
    	// in-memory state, timestamp and comment fields change only after the write succeeds.
    	VersionState oldState = version.getState();
    	
    	// 设置属性预备保存，保存失败恢复原始状态
    	Element verdata = version.getXmlData();
    	// The previous attribute values are kept so the element can be restored if the save fails;
    	// the old state comes from the in-memory field.
    	String oldTimestamp = verdata.getAttribute("timestamp");
    	String oldComment = verdata.getAttribute("comment");
        verdata.setAttribute("state", state.getName());
        verdata.setAttribute("timestamp", TIMESTAMP_FORMATTER.format(timestamp));
        if(null != comment) verdata.setAttribute("comment", comment);
        
        try {
			// The whole doc is saved, so other pending edits in it, such as the filename set by
			// saveData, are written too.
			saveMeta(doc);
		} catch (VersionControllerException e) {
            // The comment attribute is restored even when it was not changed, which rewrites the
            // same value.
            verdata.setAttribute("state", oldState.getName());
            verdata.setAttribute("timestamp", oldTimestamp);
            verdata.setAttribute("comment", oldComment);
			throw e;
		}
        
        //更新内存中的数据
        version.setState(state);
        // setState and setTimestamp also write the same values into the element again.
        version.setTimestamp(timestamp);
        if(null != comment) version.setComment(comment);
    }
    
    /**
     * 将指定的node保存为meta文件。
     * 
     * @param meta 包含版本控制状态的xml节点。
     * @throws VersionControllerException 如果保存过程中发生异常。
     */
    private void saveMeta(Node meta) throws VersionControllerException {
        try {
            // FileOutputStream truncates the meta file before the transformer writes the indented
            // XML.
            OutputStream meta_out = new FileOutputStream(path);
            try {
                Transformer xformer = TransformerFactory.newInstance().newTransformer();
                xformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // A detached clone root from cloneRoot serializes the same way as doc itself.
                xformer.transform(new DOMSource(meta), new StreamResult(meta_out));
            } finally {
                meta_out.close();
            }
        } catch (Exception ex) {
        	// Every failure, including transformer setup, is wrapped with the meta file path.
        	throw new VersionControllerException("failed to save meta info to "
                    + path.getAbsolutePath(), ex);
		}
    }
    
    /**
     * 将版本数据内容保存至数据文件中。
     * 
     * @param version 版本实例。
     * @param data 版本数据的InputStream。
     * @throws VersionControllerException 如果保存过程中发生异常。
     */
    private void saveData(InternalVersion version, InputStream data) throws VersionControllerException {
    	try {
	        // The data file is named configuration id dot version id and overwrites any earlier
	        // file; bytes are copied in 4 KB chunks until read returns -1, and data is not closed
	        // here.
	        File datafile = getDataFile(version);
            FileOutputStream data_out = new FileOutputStream(datafile);
	        byte[] buf = new byte[4096];
	        try {
	            int size = data.read(buf);
	            while (-1 != size) {
	                data_out.write(buf, 0, size);
	                size = data.read(buf);
	            }
	        } finally {
	            data_out.close();
	        }
            // The filename is set only after a full copy; setFilename also writes it into the
            // element for the next meta save.
            version.setFilename(datafile.getName());
        } catch (Exception ex) {
            throw new VersionControllerException("failed to save data to "
                    + path.getAbsolutePath(), ex);
        }
    }
    
    /**
     * 根据当前Config实例的最大版本数检查版本。
     * 
     * @return 不在最大版本数内的版本列表。
     */
    private ArrayList checkMaxVersion(){
    	// Used by load, where the full maximum applies.
    	return checkMaxVersion(config.getMaxVersion());
    }
    
    /**
     * 检查此InternalConfiguration最大版本控制号是否位于指定的范围内。
     * 
     * @param max 约定的最大版本号。设置的最大版本数为0时没限制。
     * @return 不在此最大版本控制号内的版本列表。
     */
    private ArrayList checkMaxVersion(int max){
    	// Walks from newest to oldest and keeps the first max non-DELETED versions. Everything
    	// else, DELETED entries included, is returned for removal. Example: ids 0 to 4 with 3
    	// DELETED and max 2 keep 4 and 2 and return 3, 1, 0. Without a maximum in the settings an
    	// empty list is returned.
    	ArrayList al = new ArrayList();
        // The guard tests the configured maximum, not max: a configured 0 disables pruning, while
        // a configured 1 makes addVersion pass 0 and every existing version is returned. Example:
        // ids 0 to 4 with 3 DELETED and max 2 keep 4 and 2 and return 3, 1, 0.
        if(config.getMaxVersion() > 0){
        	ArrayList verlist = new ArrayList();
            // 过滤掉已经删除的有效版本数据。
            for (int i=versions.size()-1;i>=0;i--){
            	InternalVersion v = (InternalVersion) versions.get(i);
            	if (VersionState.DELETED != v.getState() && verlist.size() < max){
    	            verlist.add(v);
            	}else{
            		al.add(v);
            	}
            }
        }
        return al;
    }
    
    /**
     * 克隆不在删除列表中的版本实例,返回和已有xml文档根节点相同的根节点( Configuration 的Element 的内容除版本记录节点外是相同的)。
     * 
     * @param al 不需要克隆的版本对象列表,如果为null 则不克隆任何版本。
     * @return 克隆的根节点Element
     */
    private Element cloneRoot(ArrayList al){
    	// cloneNode(false) on an Element still copies its attributes, so the root keeps its id and
    	// each version clone keeps all of its data; the clones are owned by doc but not attached
    	// to it.
    	Element root = (Element) doc.getDocumentElement().cloneNode(false); 
    	for (Iterator it = versions.iterator(); it.hasNext();){
    		InternalVersion v = (InternalVersion) it.next();
    		// A null list appends no versions; otherwise the versions keep their sorted order.
    		if((null != al) && !al.contains(v)){
    			root.appendChild(v.getXmlData().cloneNode(false));
    		}
    	}
    	return root;
    }

    /**
     * 获取最后一个{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}，不管它的
     * {@link cn.com.norverio.cvf.VersionState VersionState}是什么。
     * 
     * @return 最后一个InternalVersion。如果versions没有version，则返回空。
     */
    private InternalVersion getLastVersion() {
        // The last entry by id, whatever its state, DELETED included.
        return (versions.isEmpty()) ? null : (InternalVersion) versions.get(versions.size() - 1);
    }

    /**
     * 获取下一个版本号。此版本号用于新的{@link cn.com.norverio.cvf.impl.InternalVersion InternalVersion}。
     * 
     * @return 下一版本号。
     */
    private int getNextVersionId() {
        InternalVersion version = getLastVersion();
        // Example: last id 5 gives 6.
        return (null == version) ? 0 : (1 + version.getId());
    }

    /**
     * 获取指定版本的数据文件。
     * 
     * @param version 某个版本。
     * @return 指定版本的数据文件。
     */
    private File getDataFile(InternalVersion version) {
        // Example: configuration "app", version 3 gives the file "app.3" in the repository.
        String filename = getId() + "." + version.getId();
        return new File(config.getRepository(), filename);
    }
}
