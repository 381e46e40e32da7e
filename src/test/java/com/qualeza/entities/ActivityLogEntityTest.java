/*
 * Checks the activity log's newest-first queries, and that saving a fetched row again updates it
 * instead of adding one. log saves one row per call with a timestamp and a confidence. times
 * reduces a result list to its timestamps so that whole orders can be compared.
 */
package com.qualeza.entities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The activity log rules tracking start (job 1) and the parked-car alert (job 2) rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogEntityTest {

    private static ActivityLogEntity log(long timestamp, int confidence) {
        ActivityLogEntity row = new ActivityLogEntity();
        row.setTimestamp(timestamp);
        row.setConfidence(confidence);
        row.save();
        return row;
    }

    private static List<Long> times(List<ActivityLogEntity> rows) {
        List<Long> times = new ArrayList<>();
        for (ActivityLogEntity row : rows) {
            times.add(row.getTimestamp());
        }
        return times;
    }

    @Test
    public void periodQueryGivesNewestRowsFromTheTimeAndSaveUpdatesItsRow() {
        // The rows are saved out of time order, so the asserts show the queries sort by timestamp
        // and not by insert order.
        log(1000, 50);
        log(4000, 50);
        ActivityLogEntity row = log(2000, 50);
        log(3000, 50);

        // The lower bound is inclusive, so 2000 returns the row at 2000. A limit of 2 keeps the
        // two newest rows, and 4001 lies past every row, giving an empty list.
        assertEquals(List.of(4000L, 3000L, 2000L), times(ActivityLogEntity.getLastNRecordsInPeriod(10, 2000)));
        assertEquals(List.of(4000L, 3000L), times(ActivityLogEntity.getLastNRecordsInPeriod(2, 1500)));
        assertEquals(List.of(), times(ActivityLogEntity.getLastNRecordsInPeriod(10, 4001)));

        row.setConfidence(90);
        // Saving the same object again leaves four rows; the third newest, at 2000, now reads
        // confidence 90.
        row.save();
        List<ActivityLogEntity> all = ActivityLogEntity.getLastNRecords(10);
        assertEquals(4, all.size());
        assertEquals(90, all.get(2).getConfidence());
    }
}
