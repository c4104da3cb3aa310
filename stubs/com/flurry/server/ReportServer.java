/*
 * Working replacement for the Flurry report server (http://data.flurry.com/aap.do), which cannot
 * be had here. It listens on a loopback port, takes each POST at any path, decodes the body in the
 * format FlurryAgent writes it (buildReport, finalizeSession, encodeEvent), prints what it decoded
 * and answers 200; a body that does not decode is answered 400.
 */
package com.flurry.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ReportServer {
    /** The reports answered 200, in the order they came. */
    public final BlockingQueue<Report> received = new LinkedBlockingQueue<>();

    private final HttpServer http;

    public ReportServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Report report = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                report = decode(exchange.getRequestURI().toString(), readAll(exchange.getRequestBody()));
            } catch (IOException e) {
                System.out.println("answered 400, not a report: " + e);
            }
        }
        if (report != null) {
            System.out.println("answered 200, " + report);
            received.add(report);
        }
        exchange.sendResponseHeaders(report != null ? 200 : 400, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes a report body as FlurryAgent.buildReport writes it; IOException where it does not decode. */
    public static Report decode(String path, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Report r = new Report();
        r.path = path;
        r.formatVersions = in.readShort() + "." + in.readShort() + "." + in.readShort();
        r.time = in.readLong();
        r.apiKey = in.readUTF();
        r.versionName = in.readUTF();
        r.sessionId = in.readUTF();
        r.agentStartTime = in.readLong();
        r.sessionStartTime = in.readLong();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            r.device.put(in.readUTF(), in.readUTF());
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            r.sessions.add(decodeSession(in));
        }
        if (in.available() > 0) {
            throw new IOException(in.available() + " bytes after the report");
        }
        return r;
    }

    private static Session decodeSession(DataInputStream in) throws IOException {
        Session s = new Session();
        s.versionName = in.readUTF();
        s.startTime = in.readLong();
        s.duration = in.readLong();
        s.userId = in.readUTF();
        in.readBoolean();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            s.eventCounts.put(in.readUTF(), in.readInt());
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            Event e = new Event();
            e.id = in.readUTF();
            for (int p = in.readUnsignedShort(); p > 0; p--) {
                e.parameters.put(in.readUTF(), in.readUTF());
            }
            s.events.add(e);
        }
        s.eventsComplete = in.readBoolean();
        s.errorCount = in.readInt();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            s.errors.add(new String[] {Long.toString(in.readLong()), in.readUTF(), in.readUTF(), in.readUTF()});
        }
        return s;
    }

    public static final class Report {
        public String path;
        public String formatVersions;
        public long time;
        public String apiKey;
        public String versionName;
        public String sessionId;
        public long agentStartTime;
        public long sessionStartTime;
        public final Map<String, String> device = new LinkedHashMap<>();
        public final List<Session> sessions = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("report to " + path + " (format " + formatVersions + ", time " + time
                    + ")\n  api key " + apiKey + ", version " + versionName + ", session id " + sessionId
                    + ", agent start " + agentStartTime + ", session start " + sessionStartTime + "\n");
            device.forEach((k, v) -> b.append("  ").append(k).append(" = ").append(v).append('\n'));
            b.append("  ").append(sessions.size()).append(" session(s)\n");
            sessions.forEach(s -> b.append(s));
            return b.toString();
        }
    }

    public static final class Session {
        public String versionName;
        public long startTime;
        public long duration;
        public String userId;
        public final Map<String, Integer> eventCounts = new LinkedHashMap<>();
        public final List<Event> events = new ArrayList<>();
        public boolean eventsComplete;
        public int errorCount;
        /** Each error: time, id, message, class. */
        public final List<String[]> errors = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("  - session: version " + versionName + ", start " + startTime
                    + ", duration " + duration + " ms, user id '" + userId + "'\n    event counts " + eventCounts
                    + "\n");
            events.forEach(e -> b.append("    event ").append(e.id).append(' ').append(e.parameters).append('\n'));
            b.append("    events complete ").append(eventsComplete).append(", errors ").append(errorCount).append('\n');
            errors.forEach(e -> b.append("    error ").append(e[1]).append(": ").append(e[2]).append(" (")
                    .append(e[3]).append(") at ").append(e[0]).append('\n'));
            return b.toString();
        }
    }

    public static final class Event {
        public String id;
        public final Map<String, String> parameters = new LinkedHashMap<>();
    }

    /** Usage: ReportServer PORT; serves on 127.0.0.1 until it is stopped. */
    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]));
        System.out.println("report server listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}
