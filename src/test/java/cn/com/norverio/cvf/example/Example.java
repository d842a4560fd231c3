/*
 * Drives the version controller through its public interface against the repository directory
 * named by the first argument. It opens the controller with a printing listener, then commits two
 * versions of "app" and one of "db", each by a checkout followed by a checkin. It then prints
 * list, history and reads, and rolls "app" back. Finally it schedules a checkin and polls the
 * latest version until it leaves SCHEDULED, and only then closes the controller.
 */
package cn.com.norverio.cvf.example;

import cn.com.norverio.cvf.CheckinListener;
import cn.com.norverio.cvf.Version;
import cn.com.norverio.cvf.VersionController;
import cn.com.norverio.cvf.VersionState;
import cn.com.norverio.cvf.impl.VersionControllerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * 作为调用者使用版本控制器的例子。参数为仓库目录。
 */
public class Example {

    /**
     * 打印每个签入的版本及其数据。
     */
    public static class PrintListener implements CheckinListener {
        public void handleCheckin(Version version, InputStream data) {
            System.out.println("listener: " + version + " data: " + read(data));
        }
    }

    public static void main(String[] args) throws Exception {
        File repository = new File(args[0]);
        // The repository must already contain a .meta directory before open is called.
        new File(repository, ".meta").mkdirs();

        Map settings = new HashMap();
        settings.put("cvf.repository", repository.getPath());
        // The listener is named by class so the controller can create it by reflection.
        // PrintListener is therefore public, static and has the implicit no-argument constructor.
        settings.put("cvf.listener", PrintListener.class.getName());
        VersionController vc = new VersionControllerImpl();
        vc.open(settings);

        // The first checkout of a new id yields version 0, so this loop leaves "app" at versions 0
        // ("app=1") and 1 ("app=2").
        for (int i = 1; i <= 2; i++) {
            vc.checkout("app", "alice");
            vc.checkin("app", "edit " + i, data("app=" + i));
        }
        vc.checkout("db", "bob");
        vc.checkin("db", "first", data("db=1"));

        for (Enumeration e = vc.list(); e.hasMoreElements(); )
            System.out.println("list: " + e.nextElement());
        for (Enumeration e = vc.history("app"); e.hasMoreElements(); )
            System.out.println("history: " + e.nextElement());
        System.out.println("get(app): " + read(vc.get("app")));
        System.out.println("get(app, 0): " + read(vc.get("app", 0)));

        // Creates version 2 carrying version 0's data "app=1"; the interface records "alice" as
        // the new version's user.
        vc.rollback("app", 0, "alice");
        vc.checkout("app", "alice");
        vc.scheduleCheckin("app", "scheduled", data("app=later"), new Date(System.currentTimeMillis() + 1000));
        // The scheduled checkin runs on another thread about one second later, so the main thread
        // must wait here before close.
        while (VersionState.SCHEDULED == vc.getVersion("app").getState())
            Thread.sleep(100);
        System.out.println("getVersion(app): " + vc.getVersion("app"));
        vc.close();
    }

    private static InputStream data(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * 读出并关闭一个数据流。
     */
    public static String read(InputStream in) {
        try {
            try {
                // Bytes are decoded with the platform default charset, which matches data(), since
                // it encodes with getBytes().
                return new String(in.readAllBytes());
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            // Wrapping the IOException lets read be called from PrintListener.handleCheckin, which
            // declares no checked exception.
            throw new RuntimeException(ex);
        }
    }
}
