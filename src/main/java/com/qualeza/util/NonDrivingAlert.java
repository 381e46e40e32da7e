/*
 * Decides from a stream of driving-probability readings whether the device is parked. It combines
 * a filter over the probability, its rate and the rate of that rate with a count of consecutive
 * below-threshold raw readings. isParked is the entry point: it logs each reading to a cache
 * entity, passes it through isDriving and WhetherDriving, and then persists the state with
 * saveState. A first reading only initializes, and a gap of forgetTimeSeconds or more resets
 * everything; both cases report driving. setState restores saved state before readings resume.
 */
package com.qualeza.util;

import android.content.Context;

import com.google.gson.Gson;
import com.qualeza.entities.TrackingAlgoVariableCacheEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class NonDrivingAlert {

    /**
     * Gains applied to the residual for the probability, its rate and its second rate; gamma
     * enters the filter squared.
     */
    private float alpha;
    private float beta;
    private float gamma;
    private float threshold;
    /**
     * A gap between consecutive readings of at least this many seconds resets the filter and the
     * low-run history.
     */
    private float forgetTimeSeconds;
    /**
     * Minimum number of consecutive readings at or below threshold before parked can be reported.
     */
    private int waitTicksBeforeDriving;
    /**
     * Minimum whole seconds from the first reading of the low run to the current reading.
     */
    private int secondsThreshold;

    private int nonDrivingTicks;
    /**
     * Readings and timestamps of the current low run; index 0 of the time list marks the run start
     * used for the seconds check.
     */
    private ArrayList<Float> waitTicksDrivingProb;
    private ArrayList<Date> waitTicksDrivingTime;
    private boolean notInitialized;
    private float probPredicted;
    private Date lastTick;
    private float rocPredicted;//ROC Rateof Change
    private float rorocPredicted;//Rate of Rate of Change
    /**
     * Set when a raw reading clears the threshold; cleared by Initialize and after a parked
     * result, so a parked result needs a fresh above-threshold reading before it.
     */
    private boolean d2ndtrans;
    /**
     * 1 keeps the rate terms between readings, 0 drops them after every filter step.
     */
    private int carryOverConst;
    private TrackingAlgoVariableCacheEntity algoVariableCacheEntity;
    /**
     * Set by a forget reset so that isDriving reports driving for that reading.
     */
    private boolean timeout;

    NonDrivingAlert(float alpha, float beta, float gamma, float threshold,
                    float forgetTimeSeconds, int waitTicksBeforeDriving,
                    int secondsThreshold, boolean carryOverVeloacityAcc) {
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        this.threshold = threshold;
        this.secondsThreshold = secondsThreshold;
        this.forgetTimeSeconds = forgetTimeSeconds;
        this.waitTicksBeforeDriving = waitTicksBeforeDriving;
        waitTicksDrivingTime = new ArrayList<>();
        waitTicksDrivingProb = new ArrayList<>();
        nonDrivingTicks = 0;
        notInitialized = true;
        timeout=false;
        if (carryOverVeloacityAcc) {
            carryOverConst = 1;
        } else {
            carryOverConst = 0;
        }

    }

    public int getWaitTicksBeforeDriving() {
        return waitTicksBeforeDriving;
    }

    public void setWaitTicksBeforeDriving(int waitTicksBeforeDriving) {
        this.waitTicksBeforeDriving = waitTicksBeforeDriving;
    }

    public int getSecondsThreshold() {
        return secondsThreshold;
    }

    public void setSecondsThreshold(int secondsThreshold) {
        this.secondsThreshold = secondsThreshold;
    }

    private boolean resetDrivingTicks(float probDriving, Date timestamp) {
        nonDrivingTicks = 0;
        waitTicksDrivingProb = new ArrayList<>();
        waitTicksDrivingTime = new ArrayList<>();
        // True when the reading is at or below the threshold; when called from the above-threshold
        // branch it is always false.
        return !clearsDrivingThreshold(probDriving);
    }

    private boolean resetGHFilter(float probDriving, Date timestamp) {
        rocPredicted = 0;
        rorocPredicted = 0;
        return Initialize(probDriving, timestamp);
    }

    private boolean forgetPastAndPredict(float probDriving, Date timestamp) {
        boolean non_driving = resetDrivingTicks(probDriving, timestamp);
        boolean driving = resetGHFilter(probDriving, timestamp);
        // Both flags reduce to whether the reading clears the threshold, so this returns exactly
        // that; Initialize also clears d2ndtrans and moves lastTick.
        return driving || !non_driving;
    }

    private boolean checkNonDrivingTicksForNotDriving(float probDriving, Date timestamp) {
        //Store sudden change in prob and time in two arraylists
        boolean isNotDriving, isNotDriving2;
        if (!clearsDrivingThreshold(probDriving)) {
            waitTicksDrivingProb.add(probDriving);
            waitTicksDrivingTime.add(timestamp);
            nonDrivingTicks++;
            // Example with waitTicksBeforeDriving 3 and secondsThreshold 60, readings 30 s apart:
            // the third low reading gives a count of 3 and 60 s since the first, so both checks
            // pass.
            if (nonDrivingTicks >= waitTicksBeforeDriving) {
                isNotDriving = true;
            } else {
                isNotDriving = false;
            }
        } else {
            d2ndtrans = true;
            isNotDriving = resetDrivingTicks(probDriving, timestamp);
        }

        if (waitTicksDrivingTime.size() >= 1) {
            // The current timestamp is already in the list, so with a single entry the difference
            // is the 1 s minimum.
            float td = dateDiffSeconds(timestamp, waitTicksDrivingTime.get(0));
            if (td >= (secondsThreshold)) {
                isNotDriving2 = true;
            } else {
                isNotDriving2 = false;
            }
        } else {
            isNotDriving2 = false;
        }
        // Parked needs the run length, the run duration and an above-threshold reading seen since
        // the last reset.
        return ((isNotDriving && isNotDriving2) && d2ndtrans);
    }

    private float dateDiffSeconds(Date date1, Date date2) {
        //considering date-base-time is January 1 1970
        float secs = ((date1.getTime() - date2.getTime()) / 1000);
        // Long division truncates before the float conversion: 2500 ms gives 2, and a zero or
        // negative gap gives 1, which keeps GHFilter from dividing by zero.
        if (secs <= 1) {
            secs = 1;
        }
        return secs;
    }

    private float GHFilter(float probDriving, Date timestamp) {
        float resultant = probDriving - probPredicted;
        float timeDiff = dateDiffSeconds(timestamp, lastTick);
        float probCorrected = probPredicted + alpha * resultant;
        float rocCorrected = rocPredicted + beta * resultant / timeDiff;
        float rorocCorrected = rorocPredicted + gamma * gamma * resultant / timeDiff / timeDiff;
        // With carryOverConst 0, the prediction is the old one plus (alpha + beta + gamma²/2)
        // times the residual; for example, alpha 0.5, beta 0.1, gamma 0, old 0.8 and reading 0.2
        // give 0.8 + 0.6 × -0.6 = 0.44.
        probPredicted = probCorrected + rocCorrected * timeDiff + 0.5f * rorocCorrected * timeDiff * timeDiff;
        rocPredicted = carryOverConst * rocCorrected + carryOverConst * rorocCorrected * timeDiff;
        rorocPredicted = carryOverConst * rorocCorrected;

        // Writes into the entity that isParked created for this reading, so GHFilter must only run
        // from isParked.
        algoVariableCacheEntity.setProbPredicted(probPredicted + "");
        algoVariableCacheEntity.setTimeDiff(timeDiff + "");
        algoVariableCacheEntity.save();

        return probPredicted;
    }

    private boolean clearsDrivingThreshold(float prob) {
        // Strictly greater: a reading equal to the threshold counts as low.
        return prob > threshold;
    }

    private boolean Initialize(float probDriving, Date timestamp) {
        probPredicted = probDriving;
        lastTick = timestamp;
        rocPredicted = 0;
        rorocPredicted = 0;
        d2ndtrans = false;
        return clearsDrivingThreshold(probPredicted);
    }

    private boolean WhetherDriving(float probDriving, Date timestamp) {
        //calculate time diff
        float timeDiff = dateDiffSeconds(timestamp, lastTick);

        if (timeDiff >= forgetTimeSeconds) {
            //too long since the last tick: reset history and decide from this reading
            timeout=true;
            System.out.println("GH <-prob timediff-> NOt called");
            return forgetPastAndPredict(probDriving, timestamp);
        } else {
            //count consecutive ticks below the driving threshold
            boolean nonDriving = checkNonDrivingTicksForNotDriving(probDriving, timestamp);
            //predict probDriving using GHfilter
            float prob = GHFilter(probDriving, timestamp);
            // Uses the filtered prediction, while the low-run count above uses the raw reading.
            boolean driving = clearsDrivingThreshold(prob);
            //update the lastTick
            lastTick = timestamp;
            if (!driving && nonDriving) {
                return false;
            }
            return true;
        }
    }

    private boolean isDriving(float probDriving, Date timestamp) {
        boolean returnval;
        if (notInitialized) {
            notInitialized = false;
            // The result is ignored: the first reading always reports driving.
            Initialize(probDriving, timestamp);
            returnval =true;
        } else {
            returnval = WhetherDriving(probDriving, timestamp);
            if(!returnval){
                // Forces a new above-threshold reading before the next parked result.
                d2ndtrans = false;
            }

            // A forget reset reports driving whatever the reading was.
            if(timeout){
                timeout=false;
                returnval=true;
            }
        }
        return returnval;
    }

    public boolean isParked(Context context, float probDriving, Date timestamp, long logId) {
        algoVariableCacheEntity = new TrackingAlgoVariableCacheEntity();
        algoVariableCacheEntity.setLogId(logId);
        algoVariableCacheEntity.setProbDriving(probDriving + "");
        algoVariableCacheEntity.setTimestamp(timestamp.getTime() + "");
        algoVariableCacheEntity.save();

        boolean driving = isDriving(probDriving, timestamp);
        // State is saved after every reading, including the first.
        saveState(context);
        return !driving;
    }

    public void setState(String stateJson) {
        Gson gson = new Gson();
        NonDrivingState state = gson.fromJson(stateJson, NonDrivingState.class);
        // Marks the detector initialized so the next reading is measured against the restored
        // lastTick; gains and thresholds stay those from the constructor, and timeout is not
        // restored.
        notInitialized = false;
        nonDrivingTicks = state.nonDrivingTicks;
        waitTicksDrivingProb = state.waitTicksDrivingProb;
        waitTicksDrivingTime = state.waitTicksDrivingTime;
        probPredicted = state.probPredicted;
        lastTick = state.lastTick;
        rocPredicted = state.rocPredicted;
        rorocPredicted = state.rorocPredicted;
        d2ndtrans = state.d2ndtrans;
    }

    public void saveState(Context context) {
        //serialize all data
        NonDrivingState nonDrivingState = new NonDrivingState(nonDrivingTicks, waitTicksDrivingProb, waitTicksDrivingTime, probPredicted, rocPredicted, rorocPredicted, lastTick, d2ndtrans);
        //json
        Gson gson = new Gson();
        String state = gson.toJson(nonDrivingState);
        //write to shared preferences
        Preferences.setNonDrivingState(context, state);
    }

    /**
     * Snapshot of the per-reading state that saveState writes and setState reads; the
     * configuration fields are not part of it.
     */
    class NonDrivingState implements Serializable {
        private static final long serialVersionUID = 1L;
        int nonDrivingTicks;
        ArrayList<Float> waitTicksDrivingProb;
        ArrayList<Date> waitTicksDrivingTime;
        float probPredicted;
        java.util.Date lastTick;
        float rocPredicted;
        float rorocPredicted;
        boolean d2ndtrans;

        public NonDrivingState(int nonDrivingTicks, ArrayList<Float> waitTicksDrivingProb,
                               ArrayList<Date> waitTicksDrivingTime, float probPredicted,
                               float rocPredicted, float rorocPredicted, Date lastTick, boolean d2ndtrans) {
            super();
            this.nonDrivingTicks = nonDrivingTicks;
            this.waitTicksDrivingProb = waitTicksDrivingProb;
            this.waitTicksDrivingTime = waitTicksDrivingTime;
            this.probPredicted = probPredicted;
            this.lastTick = lastTick;
            this.rocPredicted = rocPredicted;
            this.rorocPredicted = rorocPredicted;
            this.d2ndtrans = d2ndtrans;
        }
    }
}
