/*
 * Tests FlurryAgent's reporting against a local ReportServer under MicroEmulator, checking what
 * each decoded report and session record holds. Each test gets a fresh in-memory record store, a
 * new server on a free port and a freshly loaded agent class aimed at that server. Agent reloads
 * the com.flurry.blackberry classes in its own class loader, so the agent's static state starts
 * empty as on a new launch, while the record store stays shared by every Agent of one test. Agent
 * methods are reached by reflection by name and argument count. onStartApp runs inside the agent's
 * thread group, and next() waits for a report and then for that group to empty. recordOf wraps one
 * session in a start, destroy and restart, and returns the single record the restart's report
 * carries.
 */
package com.flurry.blackberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.flurry.server.ReportServer;
import com.flurry.server.ReportServer.Report;
import com.flurry.server.ReportServer.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class FlurryAgentTest {
    private static final String KEY = "TESTAPIKEY";
    /**
     * Created once for the whole class; only its record store manager is replaced per test.
     */
    private static Common emulator;

    private ReportServer server;
    private Agent agent;

    @BeforeClass
    public static void startEmulator() {
        emulator = new Common(null);
    }

    @Before
    public void launch() throws Exception {
        // A new memory store per test keeps saved agent state from leaking between tests, yet
        // within one test every Agent sees the record a previous launch wrote.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        // Port 0 lets the system pick a free port; serverUrl reads it back through getPort.
        server = new ReportServer(0);
        agent = new Agent();
        // Set before any start, so every report of this agent goes to this test's server.
        agent.call("setReportUrl", serverUrl());
    }

    @After
    public void stop() {
        // Only the server is stopped here; any agent thread still running is left alone.
        server.stop();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/aap.do";
    }

    /** The next report answered 200, once the agent has finished with it. */
    private Report next() throws InterruptedException {
        // Only bodies that decoded and were answered 200 reach this queue, so a failed or refused
        // send never shows up here.
        Report report = server.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report arrived", report);
        // Waiting for the agent's threads after the report arrives lets the test's next call find
        // the agent done with the 200 answer.
        agent.awaitIdle();
        return report;
    }

    /** The one session record sent after a session in which {@code during} ran. */
    private Session recordOf(InSession during) throws Exception {
        // The first start's report is taken and dropped; the session it opened is the one during
        // runs in.
        agent.start(KEY);
        next();
        during.run();
        // Ending the session here makes the restart's report the one that carries it.
        agent.call("onDestroyApp");
        agent.start(KEY);
        List<Session> sessions = next().sessions;
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    @Test
    public void startReportsKeyVersionSessionIdAndDeviceToTheSetUrl() throws Exception {
        // The appended query is expected to stay on the path the server sees, giving /aap.do?v=2.
        agent.call("appendToReportUrl", "?v=2");
        agent.call("setVersionName", "2.1");
        agent.start(KEY);
        Report report = next();
        assertEquals("/aap.do?v=2", report.path);
        assertEquals(KEY, report.apiKey);
        assertEquals("2.1", report.versionName);
        // The stub's default device PIN is 0x2100000A, which concatenates as decimal, so the id
        // expected is BBPIN553648138.
        assertEquals("BBPIN" + 0x2100000A, report.sessionId);
        // The model is built from the stub's default device name 9700, and the MNC 410 is the stub
        // radio's default.
        assertEquals("Blackberry9700", report.device.get("device.model"));
        assertEquals("410", report.device.get("network.mnc"));
        // The first report of a launch carries no session, since none has ended yet.
        assertEquals(0, report.sessions.size());

        agent.call("onDestroyApp");
        // Network index -1 makes the stub radio throw on getMCC and getMNC, so the report is
        // expected to carry no network codes.
        System.setProperty("blackberry.radio.network", "-1"); // no coverage
        try {
            agent.start(KEY);
            report = next();
        } finally {
            // Cleared in finally so later tests see the stub's default network index 0 again.
            System.clearProperty("blackberry.radio.network");
        }
        // Exactly the four device entries: no network codes and no first-report extras such as
        // runtime.total.memory.
        assertEquals(Map.of("device.model", "Blackberry9700", "device.manufacturer", "Research In Motion",
                "device.os.version", "6.2.0.0", "device.software.version", "5.0.0.1036"), report.device);
        // The one session is the one ended by onDestroyApp above.
        assertEquals(1, report.sessions.size());
    }

    @Test
    public void startWithoutApiKeyIsRefusedAndSendsNothing() throws Exception {
        for (String key : new String[] {null, ""}) {
            try {
                // Called on the test thread, not through start, so the IllegalArgumentException
                // that call unwraps reaches this catch.
                agent.call("onStartApp", key);
                fail("started with api key " + key);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // A 300 ms wait with nothing received shows no report was posted for either refused key.
        assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startWithinContinueTimeResumesThePausedSession() throws Exception {
        // With the default continue time, the pause and restart are expected to keep one session,
        // so both events land in one record.
        Session session = recordOf(() -> {
            agent.call("onEvent", "before");
            agent.call("onPauseApp");
            agent.start(KEY);
            agent.call("onEvent", "after");
        });
        assertEquals(Map.of("before", 1, "after", 1), session.eventCounts);
    }

    @Test
    public void startAfterContinueTimeSendsThePausedSession() throws Exception {
        // Passed as a Long so reflection unboxes it to the method's long; a negative continue time
        // means any pause outlasts it.
        agent.call("setContinuePausedSessionMillis", -1L);
        agent.start(KEY);
        next();
        agent.call("onEvent", "paused");
        agent.call("onPauseApp");
        agent.start(KEY);
        Report report = next();
        assertEquals(1, report.sessions.size());
        assertEquals(Map.of("paused", 1), report.sessions.get(0).eventCounts);
        // The new session is expected to start no earlier than the paused one ended, its start
        // plus its duration.
        assertTrue(report.sessionStartTime >= report.sessions.get(0).startTime + report.sessions.get(0).duration);
    }

    @Test
    public void destroyEndsTheSessionAndTheNextReportCarriesItWithoutTheFirstReportsExtras() throws Exception {
        agent.start(KEY);
        assertTrue(next().device.containsKey("runtime.total.memory"));
        agent.call("onEvent", "destroyed");
        agent.call("onDestroyApp");
        agent.start(KEY);
        Report report = next();
        assertEquals(1, report.sessions.size());
        assertEquals(Map.of("destroyed", 1), report.sessions.get(0).eventCounts);
        // 1.0.0 is the stub descriptor's default, since blackberry.app.version is not set.
        assertEquals("1.0.0", report.sessions.get(0).versionName);
        assertFalse(report.device.containsKey("runtime.total.memory"));
        assertTrue(report.device.containsKey("device.model"));
    }

    @Test
    public void eventsAreCountedAndDetailedWithTheirParameters() throws Exception {
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("level", "3");
        Session session = recordOf(() -> {
            agent.call("onEvent", "tap");
            agent.call("onEvent", "tap");
            agent.call("onEvent", "level", parameters);
        });
        assertEquals(Map.of("tap", 2, "level", 1), session.eventCounts);
        assertEquals(3, session.events.size());
        assertEquals("tap", session.events.get(0).id);
        // An event logged without parameters is expected with an empty map; the list keeps call
        // order, so the level event sits at index 2.
        assertEquals(Map.of(), session.events.get(0).parameters);
        assertEquals("level", session.events.get(2).id);
        assertEquals(Map.of("level", "3"), session.events.get(2).parameters);
        assertTrue(session.eventsComplete);
    }

    @Test
    public void errorsAreCountedAndSent() throws Exception {
        Session session = recordOf(() -> agent.call("onError", "io", "socket closed", "java.io.IOException"));
        assertEquals(1, session.errorCount);
        // Each error is time, id, message and class, so index 0 holds the time, which is not
        // checked.
        String[] error = session.errors.get(0);
        assertEquals("io", error[1]);
        assertEquals("socket closed", error[2]);
        assertEquals("java.io.IOException", error[3]);
    }

    @Test
    public void userIdIsInTheSessionRecord() throws Exception {
        assertEquals("alice", recordOf(() -> agent.call("setUserId", "alice")).userId);
    }

    @Test
    public void savedStateIsLoadedByANewLaunchAndItsSessionsSentUnderTheSameId() throws Exception {
        agent.start(KEY);
        Report first = next();
        agent.call("onEvent", "first.launch");
        agent.call("onDestroyApp");

        // The store is read straight from the shared memory manager; record 1 holds the saved
        // state.
        RecordStore store = RecordStore.openRecordStore("flurry.sdk.agent", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The two leading unsigned shorts are checked as fixed values, then the API key follows as
        // a UTF string.
        assertEquals(0xB5FA, saved.readUnsignedShort());
        assertEquals(2, saved.readUnsignedShort());
        assertEquals(KEY, saved.readUTF());

        // A new Agent defines a new FlurryAgent class with empty statics, so the record store is
        // the only thing that carries over.
        agent = new Agent();
        // The new class has not seen the URL set on the old one, so it is set again.
        agent.call("setReportUrl", serverUrl());
        agent.start(KEY);
        Report report = next();
        assertEquals(first.sessionId, report.sessionId);
        assertEquals(first.agentStartTime, report.agentStartTime);
        assertEquals(1, report.sessions.size());
        assertEquals(Map.of("first.launch", 1), report.sessions.get(0).eventCounts);
        // Even as a new class, the agent that loaded saved state is expected not to send the
        // first-report extras.
        assertFalse(report.device.containsKey("runtime.total.memory"));
    }

    @Test
    public void savedStateUnderAnotherApiKeyIsNotLoaded() throws Exception {
        agent.start(KEY);
        next();
        agent.call("onEvent", "other.key");
        agent.call("onDestroyApp");
        agent = new Agent();
        agent.call("setReportUrl", serverUrl());
        // Under another key the saved state is expected to be ignored, so the report looks like a
        // first launch.
        agent.start("ANOTHERKEY");
        Report report = next();
        assertEquals(0, report.sessions.size());
        assertTrue(report.device.containsKey("runtime.total.memory"));
    }

    @Test
    public void failedSendsKeepTheSessionsQueuedUntilAnsweredWith200() throws Exception {
        agent.start(KEY);
        next();
        agent.call("onDestroyApp");

        int closedPort;
        // Binding and then closing a socket leaves a loopback port that nothing listens on, so the
        // agent's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        agent.call("setReportUrl", "http://127.0.0.1:" + closedPort + "/aap.do");
        agent.start(KEY);
        // awaitIdle, not next, because no report reaches the test server; it waits for the failed
        // send to finish.
        agent.awaitIdle();
        agent.call("onDestroyApp");

        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server reads the body and answers 503, so the send arrives but is not answered 200.
        unavailable.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        agent.call("setReportUrl", "http://127.0.0.1:" + unavailable.getAddress().getPort() + "/aap.do");
        agent.start(KEY);
        agent.awaitIdle();
        unavailable.stop(0);
        agent.call("onDestroyApp");

        agent.call("setReportUrl", serverUrl());
        agent.start(KEY);
        assertEquals(3, next().sessions.size());
        agent.call("onDestroyApp");
        agent.start(KEY);
        assertEquals(1, next().sessions.size());
    }

    @Test
    public void withoutEventLoggingEventsAreOnlyCountedAndMarkedIncomplete() throws Exception {
        agent.call("setLogEvents", false);
        Session session = recordOf(() -> agent.call("onEvent", "quiet"));
        assertEquals(Map.of("quiet", 1), session.eventCounts);
        assertEquals(0, session.events.size());
        // With event logging off, events are expected to be counted only, with the record marked
        // incomplete.
        assertFalse(session.eventsComplete);
    }

    @Test
    public void eventAndErrorLimits() throws Exception {
        Hashtable<String, String> elevenParameters = new Hashtable<>();
        // Eleven parameters, one past what the test expects an event to keep in detail.
        for (int i = 0; i < 11; i++) {
            elevenParameters.put("p" + i, "v");
        }
        Session session = recordOf(() -> {
            agent.call("onEvent", "wide", elevenParameters);
            // An empty event id is expected to be neither counted nor detailed.
            agent.call("onEvent", "");
            // Twelve errors: the count is expected to reach 12, while only the first ten are kept,
            // the last being e9.
            for (int i = 0; i < 12; i++) {
                agent.call("onError", "e" + i, "failed", "java.lang.Error");
            }
        });
        assertEquals(Map.of("wide", 1), session.eventCounts);
        // Neither the eleven-parameter event nor the empty id is expected in the detailed list.
        assertEquals(0, session.events.size());
        assertEquals(12, session.errorCount);
        assertEquals(10, session.errors.size());
        assertEquals("e9", session.errors.get(9)[1]);
    }

    private interface InSession {
        /**
         * Unlike Runnable, this lets the lambdas throw the checked exceptions of call and start.
         */
        void run() throws Exception;
    }

    /** A fresh FlurryAgent class, as a new launch of the app loads it; MicroEmulator stays shared. */
    private static final class Agent extends ClassLoader {
        /**
         * Threads started from inside this group join it by default, so awaitIdle can wait for the
         * agent's report threads.
         */
        private final ThreadGroup threads = new ThreadGroup("agent");
        private final Class<?> agentClass;

        Agent() throws ClassNotFoundException {
            // The test's loader is the parent, so classes outside the agent's package, such as
            // RecordStore and the device stubs, stay shared with the test.
            super(FlurryAgentTest.class.getClassLoader());
            agentClass = loadClass(FlurryAgent.class.getName());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only the agent's package is defined again here; everything else goes the normal
            // parent-first way.
            if (!name.startsWith("com.flurry.blackberry.")) {
                return super.loadClass(name, resolve);
            }
            // findLoadedClass under the per-name lock keeps a class from being defined twice by
            // this loader.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                // Reading the class file from the parent and defining it here skips parent-first
                // delegation, so each Agent has its own copy and its own statics; a missing
                // resource ends as ClassNotFoundException.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }

        /** Calls the agent's public static method of that name and number of arguments. */
        void call(String name, Object... args) {
            // The first public method found with this name and argument count is invoked, with a
            // null target since the agent's methods are static.
            for (Method method : agentClass.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.invoke(null, args);
                        return;
                    } catch (InvocationTargetException e) {
                        // Unwrapping the cause lets a test catch the agent's own exception, such
                        // as IllegalArgumentException.
                        throw (RuntimeException) e.getCause();
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            throw new AssertionError("FlurryAgent has no " + name);
        }

        /** Starts the app in this agent's thread group, which its report thread joins. */
        void start(String apiKey) throws InterruptedException {
            // onStartApp runs on a thread of this group, so any thread it starts is counted by
            // awaitIdle; join waits only for onStartApp itself.
            Thread starter = new Thread(threads, () -> call("onStartApp", apiKey));
            starter.start();
            starter.join();
        }

        void awaitIdle() throws InterruptedException {
            // Polls every 10 ms for up to 10 seconds, then fails the test if agent threads are
            // still alive.
            long deadline = System.currentTimeMillis() + 10000;
            while (threads.activeCount() > 0) {
                assertTrue("the agent is still reporting", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }
}
