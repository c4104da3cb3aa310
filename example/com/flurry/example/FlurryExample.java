package com.flurry.example;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import com.flurry.blackberry.FlurryAgent;

/**
 * The agent's example: a MIDlet that calls FlurryAgent from its life cycle, as a BlackBerry app does.
 * Settings are system properties: flurry.apiKey, and flurry.reportUrl where the reports go.
 */
public class FlurryExample extends MIDlet implements Runnable {
    /**
     * Created on the first startApp only; later resumes reuse it.
     */
    private Thread worker;

    protected void startApp() {
        String reportUrl = System.getProperty("flurry.reportUrl");
        if (reportUrl != null) {
            FlurryAgent.setReportUrl(reportUrl);
        }
        // Without flurry.apiKey this passes null, which onStartApp refuses with
        // IllegalArgumentException.
        FlurryAgent.onStartApp(System.getProperty("flurry.apiKey"));
        if (worker == null) {
            // startApp comes again on each resume; the user's work goes on in the same worker
            worker = new Thread(this);
            worker.start();
        }
    }

    protected void pauseApp() {
        FlurryAgent.onPauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        FlurryAgent.onDestroyApp();
    }

    public void run() {
        FlurryAgent.setUserId("example-user");
        FlurryAgent.onEvent("example.opened");
        Hashtable parameters = new Hashtable();
        parameters.put("level", "1");
        parameters.put("mode", "easy");
        FlurryAgent.onEvent("example.level.started", parameters);
        FlurryAgent.onError("example.error", "an example error", "java.lang.IllegalStateException");
        try {
            // the user works with the app for a while; meanwhile the agent reports
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // end now
        }
        // notifyDestroyed does not make the platform call destroyApp, so the agent's session is
        // ended here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
