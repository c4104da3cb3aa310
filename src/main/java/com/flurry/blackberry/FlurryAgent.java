/*
 * Gathers per-session usage data for a BlackBerry application, such as session times, event counts
 * and parameters, and errors, and uploads it over HTTP as a binary report. The static on* methods
 * forward to one shared instance, whose synchronized methods update the session buffers. A pause
 * or destroy serializes the session into a queued record and saves the queue to a record store.
 * Each fresh session start launches a background thread that loads the saved queue and
 * identifiers, then builds one report from device details plus all queued records and POSTs it.
 * Records leave the queue, and the store is rewritten, only after the server answers with HTTP
 * 200.
 */
package com.flurry.blackberry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.RadioInfo;

/**
 * Collects session, event and error data for the application and reports it to Flurry.
 */
public class FlurryAgent implements Runnable {
    /**
     * Base address of the upload; sendReport appends reportUrlSuffix only when that is non-empty.
     */
    private static String sReportUrl = "http://data.flurry.com/aap.do";

    private static String reportUrlSuffix = "";

    /**
     * Shared empty table used when an event has no parameters, so encodeEvent writes a parameter
     * count of zero.
     */
    private static final Hashtable defaultParams = new Hashtable();

    /**
     * The single instance; the static setters lock on it, so they share one monitor with the
     * synchronized instance methods.
     */
    private static final FlurryAgent instance = new FlurryAgent();

    /**
     * A restart within this gap after a pause resumes the old session; 5 * 60 * 1000 = 300000 ms.
     */
    private static long sessionContinueMillis = 5L* 60L* 1000L;
    /**
     * Wait applied by the background thread before it builds the report; zero or a negative value
     * means no wait.
     */
    private static long reportDelayMillis = 0L;
    /**
     * When false, events are still counted but no detailed entries are stored.
     */
    private static boolean logEvents = true;

    /**
     * True between a start and the next pause or destroy; it stops a second start from creating
     * another session or thread.
     */
    private boolean started = false;
    /**
     * Volatile because endSession reads it outside the lock; it is set once the background thread
     * has loaded or created the saved state, and until then finished sessions are not queued.
     */
    private volatile boolean initialized = false;
    /**
     * Lets only one background thread build and send a report at a time.
     */
    private volatile boolean reporting = false;
    private String apiKey;
    private String versionName;
    /**
     * Time of the last pause that queued a session. It is zero after a destroy or when state was
     * not yet loaded, which makes the next start a fresh session.
     */
    private long pauseTime;

    private String sessionId;
    private boolean hasSentReport;
    /**
     * Start time of the first session since the state was created; it is saved and included in
     * every report.
     */
    private long agentStartTime;
    /**
     * Serialized finished sessions, oldest first; null until the background thread loads or
     * creates the state.
     */
    private Vector reportQueue;

    /**
     * Snapshot of the records in the report being sent, so a success removes only those even if
     * new sessions were queued meanwhile.
     */
    private Vector pendingReports;
    private long sessionStartTime;
    private long sessionDuration;
    private String userId;

    /**
     * Maps an event id to a one-element int array, so the count is incremented in place without
     * putting the entry again.
     */
    private Hashtable eventCounts = new Hashtable();
    private Vector eventData = new Vector();
    /**
     * Becomes false once any detailed event is dropped, marking the detail list in the session
     * record as partial.
     */
    private boolean eventsComplete = true;
    private int eventDataSize = 0;
    /**
     * Counts every error, while the errors vector keeps details of the first 10 only.
     */
    private int errorCount;
    private Vector errors = new Vector();

    private FlurryAgent() {
    }

    /**
     * This is the only entry point that throws; a null or empty key is rejected before any state
     * changes, and all later failures are swallowed.
     */
    public static void onStartApp(String apiKey) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("Api key are required");
        }
        try {
            instance.startSession(apiKey);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onPauseApp() {
        try {
            instance.endSession(true);
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Destroy also queues the session but clears the pause time, so the next start always begins a
     * fresh session.
     */
    public static void onDestroyApp() {
        try {
            instance.endSession(false);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static void onEvent(String eventId, Hashtable parameters) {
        try {
            instance.logEvent(eventId, parameters);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onError(String errorId, String message, String errorClass) {
        try {
            instance.logError(errorId, message, errorClass);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void setReportUrl(String url) {
        synchronized (instance) {
            sReportUrl = url;
        }
    }

    public static void appendToReportUrl(String reportUrlSuffix) {
        synchronized (instance) {
            FlurryAgent.reportUrlSuffix = reportUrlSuffix;
        }
    }

    public static void setContinuePausedSessionMillis(long continueMillis) {
        synchronized (instance) {
            sessionContinueMillis = continueMillis;
        }
    }

    public static void setReportDelayMillis(long delayMillis) {
        synchronized (instance) {
            reportDelayMillis = delayMillis;
        }
    }

    public static void setVersionName(String versionName) {
        synchronized (instance) {
            instance.versionName = versionName;
        }
    }

    public static void setLogEvents(boolean on) {
        synchronized (instance) {
            logEvents = on;
        }
    }

    /**
     * A fresh session start resets userId to the empty string, so a value set before that start is
     * replaced.
     */
    public static void setUserId(String id) {
        synchronized (instance) {
            instance.userId = truncateTo255(id);
        }
    }

    private synchronized void startSession(String apiKey) {
        if (started) {
            return;
        }
        started = true;

        this.apiKey = apiKey;
        // A name given through setVersionName takes precedence over the application descriptor's
        // version.
        if (versionName == null) {
            versionName = getAppVersion();
        }

        long now = System.currentTimeMillis();
        // Example: paused at 1000000 ms and restarted at 1200000 ms gives a 200000 ms gap, within
        // the default 300000, so the old session continues with its events and start time, and the
        // duration written later spans the pause.
        long gapMillis = now - pauseTime;
        if (gapMillis <= sessionContinueMillis) {
            // resume the paused session: its queued session record is rebuilt on the next pause
            reportQueue.removeElementAt(reportQueue.size() - 1);
            // No background thread is started on resume, so no report is sent for it.
            return;
        }
        // Fresh session: the buffers are reset below and then a background thread is started to
        // load the saved state and send a report.
        sessionStartTime = now;

        // session is started, we have to clear all temp data, to collect new one.
        sessionDuration = -1; // indicate that we have just started the session.
        userId = "";
        eventCounts.clear();
        eventData.removeAllElements();
        eventsComplete = true;
        eventDataSize = 0;
        errorCount = 0;
        errors.removeAllElements();

        (new Thread(this)).start();
    }

    private synchronized void logEvent(String eventId, Hashtable parameters) {
        // Ids are truncated to 255 chars; null or empty ids are ignored entirely.
        eventId = truncateTo255(eventId);
        if (eventId.length() == 0) {
            return;
        }

        // The total is counted before any detail limit is checked, so counts stay exact while
        // details are dropped; only the first 100 distinct ids get a counter.
        int[] count = (int[]) eventCounts.get(eventId);
        if (count == null) {
            // new event
            if (eventCounts.size() < 100) {
                eventCounts.put(eventId, new int[]{1});
            }
        } else {
            count[0]++;
        }
        // Once 100 entries or 5000 bytes are reached, every later event only updates its count.
        if (!logEvents || eventData.size() >= 100 || eventDataSize >= 5000) {
            // do not collect detailed event information
            eventsComplete = false;
            return;
        }
        if (parameters == null) {
            parameters = defaultParams;
        }
        // Unlike the size limits, dropping an event for having more than 10 parameters leaves
        // eventsComplete unchanged.
        if (parameters.size() > 10) {
            // too many parameter for event is not acceptable
            return;
        }
        byte[] data = encodeEvent(eventId, parameters);
        // Example: with 4900 bytes stored, a 150-byte event gives 5050 > 5000, so it is dropped
        // and the size is set to 5000, which makes later events stop at the earlier check.
        if (data.length + eventDataSize > 5000) {
            // event data is too big, we accept partial data
            eventDataSize = 5000;
            eventsComplete = false;
            return;
        }
        eventData.addElement(data);
        eventDataSize += data.length;
    }

    /**
     * Layout is a modified-UTF id, a short parameter count, then UTF key/value pairs. The count
     * written is the table size, so each entry must produce a pair, which the cast fallback keeps
     * by writing two empty strings.
     */
    private static byte[] encodeEvent(String eventId, Hashtable parameters) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(eventId);
            dos.writeShort(parameters.size());
            for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
                String k;
                String v;
                try {
                    k = (String) e.nextElement();
                    v = (String) parameters.get(k);
                } catch (ClassCastException ex) {
                    v = k = "";
                }
                // Truncating to 255 chars keeps each string far below the 65535-byte writeUTF
                // limit, since one char encodes to at most 3 bytes.
                dos.writeUTF(truncateTo255(k));
                dos.writeUTF(truncateTo255(v));
            }
            dos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private synchronized void logError(String errorId, String message, String errorClass) {
        // The total is counted before the cap. Details are kept as time, id, message and class for
        // the first 10 errors.
        errorCount++;
        if (errors.size() >= 10) {
            return;
        }
        Object[] data = new Object[4];
        data[0] = new Long(System.currentTimeMillis());
        data[1] = truncateTo255(errorId);
        data[2] = truncateTo255(message);
        data[3] = truncateTo255(errorClass);
        errors.addElement(data);
    }

    /**
     * The id is built from the device id; if that call throws, a hex timestamp is used instead,
     * for example 255 ms gives IDff.
     */
    private static String createSessionId() {
        try {
            return "BBPIN" + DeviceInfo.getDeviceId();
        } catch (Throwable e) {
            // Fall back to a time-based id.
        }
        return "ID" + Long.toString(System.currentTimeMillis(), 16);
    }

    private static String getAppVersion() {
        try {
            String version = ApplicationDescriptor.currentApplicationDescriptor().getVersion();
            return version == null ? "Unknown" : version;
        } catch (Throwable e) {
            // Fall back to "Unknown".
        }
        return "Unknown";
    }

    /**
     * Returns a flat list of alternating key and value strings. buildReport writes size/2 as the
     * pair count, so entries must always be added in pairs.
     */
    private Vector getDeviceInfo() {
        Vector data = new Vector();
        String s;
        if ((s = DeviceInfo.getDeviceName()) != null && s.length() > 0) {
            data.addElement("device.model");
            data.addElement("Blackberry" + s);
        }
        if ((s = DeviceInfo.getManufacturerName()) != null && s.length() > 0) {
            data.addElement("device.manufacturer");
            data.addElement(s);
        }
        if ((s = DeviceInfo.getPlatformVersion()) != null && s.length() > 0) {
            data.addElement("device.os.version");
            data.addElement(s);
            // The software version is reported only when the platform version is present.
            if ((s = DeviceInfo.getSoftwareVersion()) != null && s.length() > 0) {
                data.addElement("device.software.version");
                data.addElement(s);
            }
        }
        // Any failure here skips the network pairs; if only the MNC lookup fails, the MCC pair
        // stays in the list.
        try {
            s = Integer.toString(RadioInfo.getMCC(RadioInfo.getCurrentNetworkIndex()));
            data.addElement("network.mcc");
            data.addElement(s);
            s = Integer.toString(RadioInfo.getMNC(RadioInfo.getCurrentNetworkIndex()));
            data.addElement("network.mnc");
            data.addElement(s);
        } catch (Throwable e) {
            // Ignore
        }


        // Memory, storage, system properties and class checks are sent only until one report has
        // been accepted.
        if (!hasSentReport) {
            data.addElement("runtime.total.memory");
            data.addElement(Long.toString(Runtime.getRuntime().totalMemory()));

            data.addElement("storage.available");
            data.addElement(Integer.toString(getStorageAvailable()));

            // Each property is sent only when it has a non-empty value; the trailing comma is
            // needed for splitCommaList to return the last name.
            for (Enumeration i = splitCommaList("audio.encodings,"
                    + "CellID,"
                    + "commports.maxbaudrate,"
                    + "default.timezone,"
                    + "microedition.commports,"
                    + "microedition.configuration,"
                    + "microedition.encoding,"
                    + "microedition.global.version,"
                    + "microedition.hostname,"
                    + "microedition.locale,"
                    + "microedition.platform,"
                    + "microedition.profiles,"
                    + "microedition.timezone,"
                    + "wireless.messaging.sms.smsc,"
                    + "wireless.messaging.mms.mmsc,"
            ); i.hasMoreElements();) {
                String key = (String) i.nextElement();
                if ((s = System.getProperty(key)) != null && s.length() > 0) {
                    data.addElement(key);
                    data.addElement(s);
                }
            }

            // Every listed class is reported, as true or false according to whether Class.forName
            // finds it.
            for (Enumeration i = splitCommaList("javax.bluetooth.LocalDevice,"
                    + "javax.microedition.content.ContentHandler,"
                    + "javax.microedition.global.ResourceManager,"
                    + "javax.microedition.io.SocketConnection,"
                    + "javax.microedition.io.file.FileConnection,"
                    + "javax.microedition.location.Location,"
                    + "javax.microedition.media.control.VideoControl,"
                    + "javax.microedition.media.control.RecordControl,"
                    + "javax.microedition.payment.TransactionModule,"
                    + "javax.microedition.pim.PIM,"
                    + "javax.microedition.sip.SipConnection,"
                    + "javax.microedition.sip.SipServerConnection,"
                    + "javax.obex.Operation,"
                    + "javax.wireless.messaging.MessageConnection,"
                    + "javax.wireless.messaging.TextMessage,"
                    + "javax.wireless.messaging.MultipartMessage,"
            ); i.hasMoreElements();) {
                String className = (String) i.nextElement();
                data.addElement(className);
                data.addElement(isClassAvailable(className) ? "true" : "false");
            }
        }
        return data;
    }

    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Writes header fields, identifiers and times, then the device pairs, then a count and the raw
     * bytes of each queued session record, concatenated without length prefixes.
     */
    private synchronized byte[] buildReport() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeShort(5);
        dos.writeShort(6);
        dos.writeShort(9);
        dos.writeLong(System.currentTimeMillis());

        dos.writeUTF(apiKey);
        dos.writeUTF(versionName);
        dos.writeUTF(sessionId);
        dos.writeLong(agentStartTime);
        dos.writeLong(sessionStartTime);

        Vector data = getDeviceInfo();
        dos.writeShort(data.size() / 2);
        for (Enumeration i = data.elements(); i.hasMoreElements();) {
            dos.writeUTF((String) i.nextElement());
        }
        int n = reportQueue.size();
        dos.writeShort(n);
        // pendingReports receives the same records in the same order; sendReport removes exactly
        // these on success.
        pendingReports = new Vector(n);
        for (Enumeration i = reportQueue.elements(); i.hasMoreElements();) {
            byte[] current = (byte[]) i.nextElement();
            dos.write(current);
            pendingReports.addElement(current);
        }
        return baos.toByteArray();
    }

    private boolean sendReport(byte[] data) throws IOException {
        boolean success = false;

        String url;
        if(reportUrlSuffix == null || reportUrlSuffix.length() == 0) {
            url = sReportUrl;
        } else {
            url = sReportUrl + reportUrlSuffix;
        }
        // The third argument asks Connector to raise timeout exceptions.
        HttpConnection httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        try {
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
            httpConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
            httpConnection.setRequestProperty("Connection", "close");
            OutputStream os = httpConnection.openOutputStream();
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
            // Any code other than 200 leaves the queue untouched, so the same records go into the
            // next report.
            int responseCode = httpConnection.getResponseCode();
            // The lock covers only the queue update, so logging calls are not blocked during the
            // network round trip.
            synchronized (this) {
                if (responseCode == HttpConnection.HTTP_OK) {
                    success = true;
                    hasSentReport = true;
                    for (Enumeration i = pendingReports.elements(); i.hasMoreElements();) {
                        // Byte arrays compare by identity, so only the exact records taken by
                        // buildReport are removed and sessions queued later stay.
                        reportQueue.removeElement(i.nextElement());
                    }
                }
                pendingReports = null;
            }
        } finally {
            httpConnection.close();
        }
        return success;
    }

    /**
     * Called after the identifier short has been read. State is restored only when the version is
     * at least 2 and the stored api key matches; otherwise initialized stays false and run creates
     * fresh state.
     */
    private synchronized void loadState(DataInputStream dis) throws IOException {
        int c = dis.readUnsignedShort();
        // older storage versions are ignored
        if (c >= 2) {
            if (dis.readUTF().equals(apiKey)) {
                sessionId = dis.readUTF();
                hasSentReport = dis.readBoolean();
                agentStartTime = dis.readLong();
                reportQueue = new Vector();
                // Records were written newest first and end with a zero length; inserting each at
                // index 0 restores oldest-first order, e.g. stored C, B, A becomes A, B, C.
                while ((c = dis.readUnsignedShort()) != 0) {
                    byte[] next = new byte[c];
                    dis.readFully(next);
                    reportQueue.insertElementAt(next, 0);
                }
                initialized = true;
            }
        }
    }

    private synchronized byte[] serializeState() throws IOException {
        // The state is stored in a single fixed-size record.
        final int bufferSize = 16384;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeShort(0xB5FA); // identifier
        dos.writeShort(2); // version

        dos.writeUTF(apiKey);
        dos.writeUTF(sessionId);
        dos.writeBoolean(hasSentReport);
        dos.writeLong(agentStartTime);

        for (int i = reportQueue.size() - 1; i >= 0; i--) {
            // store newest reports first
            byte[] b = (byte[]) reportQueue.elementAt(i);
            // The 4 reserves two bytes for this record's length and two for the terminating zero.
            // Example: with 16000 bytes written, a 380-byte record totals 16384 and fits, while a
            // 381-byte one stops the loop for it and every older record.
            if (b.length + baos.size() + 4 > bufferSize) {
                // older reports that do not fit are dropped
                break;
            }
            // Lengths are read back as unsigned shorts, and the check above keeps each record
            // below 16384 bytes.
            dos.writeShort(b.length);
            dos.write(b);
        }
        dos.writeShort(0);
        return baos.toByteArray();
    }

    private void saveToRecordStore() throws IOException, RecordStoreException {
        byte[] data = serializeState();
        // The record is always the full 16384 bytes, zero padded; loadState stops at the
        // terminating zero length, so it never reads the padding.
        byte[] record = new byte[16384];
        System.arraycopy(data, 0, record, 0, data.length);

        final RecordStore recordStore = RecordStore.openRecordStore("flurry.sdk.agent", true);
        try {
            // The state is kept in record id 1, the first record added to the store.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } finally {
            recordStore.closeRecordStore();
        }
    }

    private static int getStorageAvailable() {
        int result = 0;
        try {
            // Opening with create set makes the store if it is absent; any store failure reports
            // 0.
            RecordStore recordStore = RecordStore.openRecordStore("flurry.sdk.agent", true);
            result = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // report zero when the store is unavailable
        }
        return result;
    }

    private synchronized void finalizeSession() throws IOException {
        // Appends one record for the current session at the end of the queue, where the resume
        // path in startSession expects it. The duration is measured from sessionStartTime, which a
        // resumed session keeps.
        sessionDuration = System.currentTimeMillis() - sessionStartTime;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(versionName);
        dos.writeLong(sessionStartTime);
        dos.writeLong(sessionDuration);
        dos.writeUTF(userId);
        dos.writeBoolean(false);

        dos.writeShort(eventCounts.size());
        for (Enumeration i = eventCounts.keys(); i.hasMoreElements();) {
            String k = (String) i.nextElement();
            int[] v = (int[]) eventCounts.get(k);
            dos.writeUTF(k);
            dos.writeInt(v[0]);
        }
        // Each detailed event was already encoded by encodeEvent, so only the count precedes its
        // raw bytes.
        dos.writeShort(eventData.size());
        for (Enumeration i = eventData.elements(); i.hasMoreElements();) {
            byte[] next = (byte[]) i.nextElement();
            dos.write(next);
        }
        dos.writeBoolean(eventsComplete);

        dos.writeInt(errorCount);
        dos.writeShort(errors.size());
        for (Enumeration i = errors.elements(); i.hasMoreElements();) {
            Object[] e = (Object[]) i.nextElement();
            dos.writeLong(((Long) e[0]).longValue());
            dos.writeUTF((String) e[1]);
            dos.writeUTF((String) e[2]);
            dos.writeUTF((String) e[3]);
        }
        reportQueue.addElement(baos.toByteArray());
    }

    /**
     * Background thread: loads the saved state and sends the pending reports.
     */
    public void run() {
        // Only the thread that sets reporting clears it again at the end.
        boolean startedReporting = false;
        try {
            if (!initialized) {
                // load state before we start report session or errors
                try {
                    byte[] data = null;
                    final RecordStore recordStore = RecordStore.openRecordStore("flurry.sdk.agent", true);
                    try {
                        if (recordStore.getNumRecords() > 0) {
                            data = recordStore.getRecord(1);
                        }
                    } finally {
                        recordStore.closeRecordStore();
                    }
                    if (data != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        // A record without the identifier causes the whole store to be deleted;
                        // the next save then recreates it with one record.
                        if (dis.readUnsignedShort() == 0xB5FA) {
                            loadState(dis);
                        } else {
                            RecordStore.deleteRecordStore("flurry.sdk.agent");
                        }
                    }
                } catch (Throwable e) {
                    // ignore exception. state will be rebuild...
                }
                // No usable saved state: a new queue and session id are created, and the agent
                // start time is taken from this session's start.
                if (!initialized) {
                    synchronized (this) {
                        hasSentReport = false;
                        agentStartTime = sessionStartTime;
                        sessionId = createSessionId();
                        reportQueue = new Vector();
                        initialized = true;
                    }
                }
            }

            synchronized (this) {
                if (!reporting) {
                    startedReporting = true;
                    reporting = true;
                }
            }
            if (startedReporting) {
                // The report is built after the delay, so sessions queued during the wait are
                // included.
                if (reportDelayMillis > 0L) {
                    Thread.sleep(reportDelayMillis);
                }
                byte[] data = buildReport();
                // The store is rewritten only after a successful send, to save the shortened
                // queue.
                if (sendReport(data)) {
                    saveToRecordStore();
                }
            }
        } catch (Throwable e) {
            // Ignore
        }
        if (startedReporting) {
            // Cleared outside the lock; as the field is volatile, the next thread's check sees the
            // write.
            reporting = false;
        }
    }

    private void endSession(boolean putOnReportQueue) throws IOException, RecordStoreException {
        boolean wasStarted = false;
        synchronized (this) {
            if (started) {
                // session should be ended
                wasStarted = true;
                started = false;
                // The pause time is kept only for a pause with loaded state; otherwise 0 forces
                // the next start to be fresh.
                pauseTime = putOnReportQueue && initialized ? System.currentTimeMillis() : 0L;
            }
        }
        // finalizeSession and the save run outside this lock. Without loaded state there is no
        // queue, so the session data is discarded.
        if (wasStarted && initialized) {
            finalizeSession();
            saveToRecordStore();
        }
    }

    private static Enumeration splitCommaList(String commaList) {
        Vector result = new Vector();
        // Only text followed by a comma is returned: "a,b," gives a and b, while "a,b" gives only
        // a; adjacent commas give an empty string.
        for (int i = 0, j; (j = commaList.indexOf(',', i)) >= 0; i = j + 1) {
            result.addElement(commaList.substring(i, j));
        }
        return result.elements();
    }

    private static String truncateTo255(String input) {
        // Null becomes the empty string, so callers can pass the result straight to writeUTF.
        return input == null ? "" :
                input.length() > 255 ? input.substring(0, 255) :
                input;
    }
}
