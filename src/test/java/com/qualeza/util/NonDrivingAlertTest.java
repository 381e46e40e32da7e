package com.qualeza.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The parked-detection rules the parked-car alert (job 2) rests on, with the app's filter (AppUtils) and readings
 * at explicit times: parked needs driving first, then 3 low readings over at least 60 s; a gap of 240 s in the
 * readings starts over; after a parked result the next one needs driving again.
 */
@RunWith(RobolectricTestRunner.class)
public class NonDrivingAlertTest {

    private static final float DRIVING = 0.9f, STILL = 0f;

    private final Application app = RuntimeEnvironment.getApplication();
    private final long t0 = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void setUp() {
        AppUtils.resetNonDrivingAlert();
    }

    /** The readings (probability at second offset) in order; "P" for each parked result, "-" otherwise. */
    private String read(Object... probabilityAtSecond) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < probabilityAtSecond.length; i += 2) {
            boolean parked = AppUtils.getNonDrivingAlert(app).isParked(app, (Float) probabilityAtSecond[i],
                    new Date(t0 + 1000L * (Integer) probabilityAtSecond[i + 1]), 0);
            out.append(parked ? "P" : "-");
        }
        return out.toString();
    }

    @Test
    public void gapInReadingsStartsOver() {
        assertEquals("----", read(DRIVING, 0, DRIVING, 10, STILL, 40, STILL, 70));
        // 300 s without a reading: the low run so far is forgotten and driving is needed again
        assertEquals("-----", read(STILL, 370, STILL, 400, STILL, 430, STILL, 470, STILL, 500));
        assertEquals("---P", read(DRIVING, 530, STILL, 560, STILL, 590, STILL, 630));
    }

    @Test
    public void oneParkedResultNeedsDrivingBeforeTheNext() {
        // 3 low readings within 20 s are not yet parked; at 60 s after the first they are
        assertEquals("-----", read(DRIVING, 0, DRIVING, 10, STILL, 40, STILL, 50, STILL, 60));
        AppUtils.resetNonDrivingAlert();   // a new process goes on from the state kept in the preferences
        assertEquals("P--", read(STILL, 100, STILL, 130, STILL, 160));
        assertEquals("---P", read(DRIVING, 190, STILL, 220, STILL, 250, STILL, 290));
    }
}
