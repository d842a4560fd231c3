/*
 * JUnit 4 tests that run VersionControllerImpl against a new temporary repository for each test.
 * setUp creates repo/.meta, clears the shared listener record and opens the controller with
 * RecordingListener. The open helper closes and reopens the same instance, so tests can check what
 * survives on disk. commit is the checkout-then-checkin pair that every ordinary version needs.
 * Scheduled checkins tell the listener from a timer thread, so those tests poll the shared record
 * with waitForCalls before asserting.
 */
package cn.com.norverio.cvf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.norverio.cvf.CheckinListener;
import cn.com.norverio.cvf.Version;
import cn.com.norverio.cvf.VersionControllerException;
import cn.com.norverio.cvf.VersionState;
import cn.com.norverio.cvf.example.Example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionControllerImplTest {

    /** Records each checkin it is told of, as "configurationId.id=data", and fails on "boom". */
    public static class RecordingListener implements CheckinListener {
        /**
         * The list is static because the controller builds a new listener for each checkin, so
         * instance state would be lost. It is synchronized because the timer thread adds to it
         * while the test thread reads it.
         */
        static List calls = Collections.synchronizedList(new ArrayList());

        public void handleCheckin(Version version, InputStream data) throws VersionControllerException {
            // The data is read and recorded before the "boom" check, so a failing checkin still
            // shows up in calls.
            String text = Example.read(data);
            calls.add(version.getConfigurationId() + "." + version.getId() + "=" + text);
            if ("boom".equals(text))
                throw new VersionControllerException("listener failed");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;
    private VersionControllerImpl vc = new VersionControllerImpl();

    @Before
    public void setUp() throws Exception {
        repo = tmp.newFolder("repo");
        new File(repo, ".meta").mkdir();
        // The static list outlives each test, so it is cleared here before open makes any checkin
        // possible.
        RecordingListener.calls.clear();
        open(null);
    }

    @After
    public void tearDown() {
        vc.close();
    }

    private void open(String maxVersion) throws VersionControllerException {
        Map settings = new HashMap();
        settings.put("cvf.repository", repo.getPath());
        settings.put("cvf.listener", RecordingListener.class.getName());
        if (null != maxVersion)
            settings.put("cvf.maxVersion", maxVersion);
        // setUp reaches this with a controller that was never opened, so close must accept that
        // state.
        vc.close();
        vc.open(settings);
    }

    private void commit(String id, String data) throws VersionControllerException {
        vc.checkout(id, "alice");
        vc.checkin(id, "set " + data, stream(data));
    }

    private static InputStream stream(String data) {
        return new ByteArrayInputStream(data.getBytes());
    }

    private void waitForCalls(int count) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s and then returns without failing; the assertion that
        // follows reports any shortfall.
        for (int i = 0; i < 100 && RecordingListener.calls.size() < count; i++)
            Thread.sleep(50);
    }

    private String ids(Enumeration versions) {
        StringBuffer sb = new StringBuffer();
        while (versions.hasMoreElements()) {
            Version v = (Version) versions.nextElement();
            // Id and version are joined without a separator, so "app" version 1 prints as "app1".
            sb.append(v.getConfigurationId()).append(v.getId()).append(' ');
        }
        // trim drops the trailing space, and an empty enumeration gives "".
        return sb.toString().trim();
    }

    private void writeMeta(String versions) throws Exception {
        // Writes x.meta directly, replacing any earlier content, to build repository states that
        // the API cannot produce.
        Files.writeString(new File(repo, ".meta/x.meta").toPath(),
                "<configuration id=\"x\">" + versions + "</configuration>");
    }

    private String version(int id, String state, String filename) {
        // The fixed timestamp follows TIMESTAMP_FORMAT, so only the state and filename vary
        // between cases.
        return "<version id=\"" + id + "\" state=\"" + state + "\" timestamp=\"2026-01-02 03:04:05.000\""
                + " user=\"u\" comment=\"c\" filename=\"" + filename + "\"/>";
    }

    /** A call that may throw the library's checked exception. */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only VersionControllerException counts as the expected failure. fail throws an
     * AssertionError, which is not caught here, and so does any other exception type.
     */
    private void assertFails(String what, Call call) throws Exception {
        try {
            call.run();
            fail(what + " should fail");
        } catch (VersionControllerException expected) {
        }
    }

    @Test
    public void openLoadsWhatWasCheckedIn() throws Exception {
        commit("app", "one");
        // Reopening forces the state to be read back from the meta file and the data file.
        open(null);
        assertEquals(VersionState.NORMAL, vc.getVersion("app").getState());
        assertEquals("one", Example.read(vc.get("app")));
    }

    @Test
    public void openFailsOnBadRepositoryOrMeta() throws Exception {
        // Three ways open must fail: the .meta directory is missing, a state name has no
        // VersionState (getEnum throws for "BOGUS"), or a NORMAL version's data file x.0 does not
        // exist.
        new File(repo, ".meta").delete();
        assertFails("no .meta", () -> open(null));
        new File(repo, ".meta").mkdir();
        writeMeta(version(0, "BOGUS", ""));
        assertFails("unknown state", () -> open(null));
        writeMeta(version(0, "NORMAL", "x.0"));
        assertFails("missing data file", () -> open(null));
    }

    @Test
    public void checkoutAndUndo() throws Exception {
        Version v = vc.checkout("app", "alice");
        // The first checkout of a new id is version 0, and its meta file already exists on disk
        // after the checkout alone.
        assertEquals(0, v.getId());
        assertEquals(VersionState.CHECKOUT, v.getState());
        assertTrue(new File(repo, ".meta/app.meta").isFile());
        // A second checkout while one is open returns null instead of throwing.
        assertNull(vc.checkout("app", "bob"));
        vc.undoCheckout("app");
        // Undoing the only checkout leaves the configuration with no valid versions.
        assertEquals("", ids(vc.history("app")));

        commit("app", "one");
        // After version 0 is checked in, the next checkout gets version 1.
        assertEquals(1, vc.checkout("app", "bob").getId());
        vc.undoCheckout("app");
        assertFails("undo without checkout", () -> vc.undoCheckout("app"));
    }

    @Test
    public void checkinStoresDataAndTellsListener() throws Exception {
        Date checkedOut = vc.checkout("app", "alice").getTimestamp();
        // The 5 ms pause makes the checkin time strictly later than the checkout time, proving
        // that checkin refreshes the timestamp.
        Thread.sleep(5);
        vc.checkin("app", "first", stream("one"));
        // Data is stored in the repository root as "<id>.<version>".
        assertEquals("one", Files.readString(new File(repo, "app.0").toPath()));
        Version v = vc.getVersion("app");
        assertEquals(VersionState.NORMAL, v.getState());
        assertEquals("first", v.getComment());
        assertEquals(Collections.singletonList("app.0=one"), RecordingListener.calls);

        Date inMemory = v.getTimestamp();
        assertTrue(inMemory.after(checkedOut));
        open(null);
        // The timestamp read back after reopening equals the in-memory one to the millisecond,
        // which the .SSS part of the format allows.
        assertEquals(inMemory, vc.getVersion("app").getTimestamp());

        assertFails("checkin without checkout", () -> vc.checkin("app", "again", stream("two")));
    }

    @Test
    public void scheduledCheckinWaitsSurvivesReopenAndCanBeWithdrawn() throws Exception {
        commit("app", "one");
        RecordingListener.calls.clear();
        // One hour ahead, so the schedule never fires during this test.
        Date later = new Date(System.currentTimeMillis() + 3600000);
        vc.checkout("app", "alice");
        vc.scheduleCheckin("app", "later", stream("two"), later);
        // A scheduled version takes the schedule time as its timestamp.
        assertEquals(later, vc.getVersion("app").getTimestamp());
        open(null);
        Version v = vc.getVersion("app");
        assertEquals(VersionState.SCHEDULED, v.getState());
        assertEquals(later, v.getTimestamp());
        // The scheduled data is readable by version number before the checkin fires.
        assertEquals("two", Example.read(vc.get("app", 1)));
        assertTrue(RecordingListener.calls.isEmpty());

        vc.withdraw("app");
        // Withdrawing drops version 1 and deletes its file, so version 0 is the latest valid
        // version again.
        assertEquals(0, vc.getVersion("app").getId());
        assertFalse(new File(repo, "app.1").exists());
        assertFails("withdraw without schedule", () -> vc.withdraw("app"));

        // After close()/open() only the reopened configuration's task tells the listener.
        vc.checkout("app", "alice");
        // Due in 300 ms; the reopen that follows happens before then, so the reopened controller
        // must run the checkin itself.
        vc.scheduleCheckin("app", "soon", stream("three"), new Date(System.currentTimeMillis() + 300));
        open(null);
        waitForCalls(1);
        // The extra 300 ms would catch a second call from the closed controller; the
        // single-element list shows only one call happened.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("app.1=three"), RecordingListener.calls);
    }

    @Test
    public void scheduledCheckinFires() throws Exception {
        vc.checkout("app", "alice");
        vc.scheduleCheckin("app", "soon", stream("one"), new Date(System.currentTimeMillis() + 100));
        waitForCalls(1);
        assertEquals(Collections.singletonList("app.0=one"), RecordingListener.calls);
        assertEquals(VersionState.NORMAL, vc.getVersion("app").getState());

        // The timer waits for the configuration's lock, as every other call does.
        Field configurations = VersionControllerImpl.class.getDeclaredField("configurations");
        configurations.setAccessible(true);
        Object conf = ((Map) configurations.get(vc)).get("app");
        Version v = vc.checkout("app", "alice");
        synchronized (conf) {
            vc.scheduleCheckin("app", "fails", stream("boom"), new Date(System.currentTimeMillis() + 100));
            // 400 ms is well past the 100 ms delay, so the task is due but blocked on the lock,
            // and the version must still be SCHEDULED.
            Thread.sleep(400);
            assertEquals(VersionState.SCHEDULED, v.getState());
        }
        // A failing listener leaves the checkin in place.
        waitForCalls(2);
        // The listener's exception does not undo the checkin: version 1 is NORMAL and is served as
        // the latest data.
        assertEquals(VersionState.NORMAL, vc.getVersion("app", 1).getState());
        assertEquals("boom", Example.read(vc.get("app")));
    }

    @Test
    public void rollbackChecksInOldData() throws Exception {
        commit("app", "one");
        commit("app", "two");
        // With v0 "one" and v1 "two", rolling back to 0 creates v2 with "one", the comment
        // "rollback from v0", and "carol" as the user.
        vc.rollback("app", 0, "carol");
        Version v = vc.getVersion("app");
        assertEquals(2, v.getId());
        assertEquals("rollback from v0", v.getComment());
        assertEquals("one", Example.read(vc.get("app")));

        // A rollback to a version that does not exist fails without leaving a checkout behind, so
        // the latest version stays NORMAL.
        assertFails("unknown target", () -> vc.rollback("app", 9, "carol"));
        assertEquals(VersionState.NORMAL, vc.getVersion("app").getState());

        // The oldest kept version can be the target although the checkout prunes it.
        open("2");
        vc.rollback("app", 1, "carol");
        assertEquals("rollback from v1", vc.getVersion("app").getComment());
        assertEquals("two", Example.read(vc.get("app")));
    }

    @Test
    public void getReadsAnyVersion() throws Exception {
        commit("app", "one");
        commit("app", "two");
        assertEquals("two", Example.read(vc.get("app")));
        assertEquals("one", Example.read(vc.get("app", 0)));
        Version v = vc.getVersion("app", 0);
        assertEquals("app", v.getConfigurationId());
        assertEquals("alice", v.getUser());
        assertEquals("set one", v.getComment());
        // Two commits give versions 0 and 1, so the latest is 1.
        assertEquals(1, vc.getVersion("app").getId());

        assertFails("unknown id", () -> vc.get("none"));
        assertFails("unknown version", () -> vc.get("app", 9));
    }

    @Test
    public void listAndHistorySkipDeletedInOrder() throws Exception {
        // The meta entries are listed out of order, and v1 is DELETED with an empty filename; only
        // x.0 and x.2 have data files.
        Files.writeString(new File(repo, "x.0").toPath(), "zero");
        Files.writeString(new File(repo, "x.2").toPath(), "two");
        writeMeta(version(2, "NORMAL", "x.2") + version(0, "NORMAL", "x.0") + version(1, "DELETED", ""));
        commit("a", "one");
        open(null);
        // list gives the latest valid version of each configuration, ordered by id, so "a" comes
        // before "x" and x shows version 2.
        assertEquals("a0 x2", ids(vc.list()));
        // history orders by version number and skips the DELETED v1.
        assertEquals("x0 x2", ids(vc.history("x")));
    }

    @Test
    public void maxVersionPrunesOnCheckoutAndOpen() throws Exception {
        commit("app", "one");
        commit("app", "two");
        commit("app", "three");
        // Versions 0 to 2 exist, and reopening with a limit of 2 prunes v0 together with its data
        // file.
        open("2");
        assertEquals("app1 app2", ids(vc.history("app")));
        assertFalse(new File(repo, "app.0").exists());

        // commit's checkout creates v3, which pushes the count past 2 and prunes v1.
        commit("app", "four");
        assertEquals("app2 app3", ids(vc.history("app")));
        assertFalse(new File(repo, "app.1").exists());
    }

    @Test
    public void copyFileOverwritesTarget() throws Exception {
        File source = tmp.newFile();
        File target = tmp.newFile();
        Files.writeString(source.toPath(), "short");
        // The target is longer than the source, so leftover old bytes would show if the copy did
        // not truncate.
        Files.writeString(target.toPath(), "a much longer old text");
        Utils.copyFile(source, target);
        assertEquals("short", Files.readString(target.toPath()));
    }
}
