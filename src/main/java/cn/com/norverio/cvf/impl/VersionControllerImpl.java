/*
 * Implements a file-backed version controller. open() reads every ".meta" entry in the
 * repository's ".meta" directory into an InternalConfiguration and keys it by its id. Each later
 * operation looks up that configuration by id and hands the work to it. open() must run first,
 * because checkout() reads the repository from the Config that open() stores. Unknown ids make
 * every lookup method throw VersionControllerException, except checkout(), which creates and
 * registers a new configuration. close() closes each configuration and empties the map.
 */
package cn.com.norverio.cvf.impl;

import cn.com.norverio.cvf.Version;
import cn.com.norverio.cvf.VersionController;
import cn.com.norverio.cvf.VersionControllerException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VersionControllerImpl implements VersionController
{
    private Config config;
    /**
     * Maps each configuration id to its InternalConfiguration. TreeMap keeps the keys in their
     * natural order, so list() reports configurations sorted by id.
     */
    private Map configurations = new TreeMap();

    public VersionControllerImpl(){}

    /**
     * Stores the Config before checking the directory, so a failed open still leaves config set
     * while the map is not filled.
     */
    public void open(Map properties) throws VersionControllerException
    {
        this.config = new Config(properties);
        File metaRepo = new File(config.getRepository(), ".meta");
        // A missing ".meta" directory, or a plain file with that name, fails the whole open()
        // instead of yielding an empty controller.
        if (metaRepo.exists()  && metaRepo.isDirectory())
        {
            // Only the entry name is tested, so any entry whose name ends in ".meta" is loaded.
            File[] files = metaRepo.listFiles(new FilenameFilter(){
                public boolean accept(File pathname, String name){
                    return name.endsWith(".meta");
                }
            });
            for (int i = 0; i < files.length; i++)
            {
                InternalConfiguration conf = new InternalConfiguration(files[i],config);
                // Validation runs before insertion, so an invalid file stops open() with an
                // exception. Configurations loaded from earlier files stay in the map.
                conf.validate();
                // If two files report the same id, the one read later replaces the earlier entry.
                configurations.put(conf.getId(),conf);
            }
        }
        else
        {
            throw new VersionControllerException("The meta directory of repository(" + metaRepo.getAbsolutePath() + ") isn't a exist directory. ");
        }
    }

    public void close()
    {
        // After close() the controller holds no settings, so open() must run again before use.
        // Pending scheduled checkins stop here, and the next open() schedules them again.
        Iterator iter = configurations.values().iterator();
        while (iter.hasNext())
        {
            ((InternalConfiguration)iter.next()).close();
        }
        this.config = null;
        configurations.clear();
    }

    /**
     * Builds a snapshot list holding one Version per configuration, the last active one, in id
     * order. Later changes to the map do not alter an enumeration already returned.
     */
    public Enumeration list() throws VersionControllerException
    {
        List configs = new ArrayList();
        Iterator iter = configurations.values().iterator();
        while (iter.hasNext())
        {
            InternalConfiguration conf = (InternalConfiguration)iter.next();
            configs.add(conf.getLastActiveVersion());
        }
        return Collections.enumeration(configs);
    }

    public Enumeration history(String id) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        return conf.getAllVersions();
    }

    public InputStream get(String id) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        // Returns the data of the same version that getVersion(id) reports, so the two calls agree
        // on what is current.
        return conf.getVersionData(conf.getLastActiveVersion());
    }

    public InputStream get(String id, int version) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        return conf.getVersionData(version);
    }

    public Version getVersion(String id, int version) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        return conf.getVersion(version);
    }

    public Version getVersion(String id) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        return conf.getLastActiveVersion();
    }


    public Version checkout(String id, String user) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            // unknown id: start a new configuration for it
            conf = new InternalConfiguration(id,new File(config.getRepository(), ".meta"),config);
            // The new configuration is registered before checkout() runs, so the id stays known
            // even if that checkout throws.
            configurations.put(id,conf);
        }
        return conf.checkout(user);
    }

    public void undoCheckout(String id) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        conf.undoCheckout();
    }

    /**
     * Unlike checkout(), this never creates a configuration, so a new id needs a checkout() before
     * its first checkin.
     */
    public void checkin(String id, String comment, InputStream data) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        conf.checkin(comment,data);
    }

    public void scheduleCheckin(String id, String comment, InputStream data, Date scheduleTime) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        // The schedule time is passed first here, ahead of the comment and data, unlike this
        // method's own parameter order.
        conf.scheduleCheckin(scheduleTime,comment,data);
    }

    public void withdraw(String id) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        // Withdrawal is done entirely by the configuration; this method only resolves the id.
        conf.withdraw();
    }

    public void rollback(String id, int targetVersion, String comment) throws VersionControllerException
    {
        InternalConfiguration conf = (InternalConfiguration)this.configurations.get(id);
        if (null == conf)
        {
            throw new VersionControllerException("Failed to find a configuration whose id is " + id);
        }
        // The comment comes before the target version in this call, the reverse of rollback()'s
        // own parameters. Swapping them here would not compile, since the types differ.
        conf.rollback(comment,targetVersion);
    }
}
