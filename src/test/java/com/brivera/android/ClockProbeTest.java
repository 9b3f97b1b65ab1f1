package com.brivera.android;
import org.junit.Test;
public class ClockProbeTest extends EngineTestBase {
    @Test public void probe() throws Exception {
        logIn();
        StringBuffer id = new StringBuffer();
        moca.sendIM("x", BOB, "", id);
        System.out.println("TEST " + System.currentTimeMillis() + " ENGINE " + DB_ImTable.getInstance().getById(id.toString()).time + " uptime " + android.os.SystemClock.uptimeMillis());
        Thread.sleep(1000);
        StringBuffer id2 = new StringBuffer();
        moca.sendIM("x", BOB, "", id2);
        System.out.println("TEST " + System.currentTimeMillis() + " ENGINE " + DB_ImTable.getInstance().getById(id2.toString()).time);
    }
}
