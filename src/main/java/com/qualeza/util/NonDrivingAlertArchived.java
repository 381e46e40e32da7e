package com.qualeza.util;

import com.qualeza.entities.TrackingAlgoVariableCacheEntity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps no state between runs and has no seconds threshold. lastTick advances with every reading.
 */
public class NonDrivingAlertArchived {

    private	float alpha;
    private float beta;
    private float gamma;
    private float threshold;
    private float forgetTimeSeconds;
    private int waitTicksBeforeDriving;
    private int nonDrivingTicks;
    private ArrayList<Float> waitTicksDrivingProb;
    private ArrayList<Date>waitTicksDrivingTime;
    private boolean notInitialized;
    private float probPredicted;
    private Date lastTick;
    private float rocPredicted;//ROC Rateof Change
    private float rorocPredicted;//Rate of Rate of Change
    private int carryOverConst;
    private TrackingAlgoVariableCacheEntity algoVariableCacheEntity;

    NonDrivingAlertArchived(float alpha, float beta, float gamma, float threshold,
                            float forgetTimeSeconds, int waitTicksBeforeDriving,boolean carryOverVeloacityAcc){
        this.alpha=alpha;this.beta=beta;this.gamma=gamma;this.threshold=threshold;
        this.forgetTimeSeconds=forgetTimeSeconds;this.waitTicksBeforeDriving=waitTicksBeforeDriving;
        waitTicksDrivingTime = new ArrayList<Date>();
        waitTicksDrivingProb = new ArrayList<Float>();
        nonDrivingTicks=0;notInitialized=true;
        if(carryOverVeloacityAcc){
            carryOverConst=1;
        }else{
            carryOverConst=0;
        }

    }

    /**
     * Always returns false, whatever the reading.
     */
    private boolean resetDrivingTicks(float probDriving, Date timestamp){
        nonDrivingTicks=0;
        waitTicksDrivingProb = new ArrayList<Float>();
        waitTicksDrivingTime = new ArrayList<Date>();
        return false;
    }

    private boolean resetGHFilter(float probDriving, Date timestamp){
        rocPredicted=0;
        rorocPredicted=0;
        return Initialize(probDriving,timestamp);
    }

    /**
     * non_driving is always false, so this always returns true. A gap of forgetTimeSeconds or more
     * is reported as driving.
     */
    private boolean forgetPastAndPredict(float probDriving, Date timestamp){
        boolean non_driving=resetDrivingTicks(probDriving,timestamp);
        boolean driving=resetGHFilter(probDriving,timestamp);
        if(driving==non_driving){driving=!non_driving;}
        return driving;
    }
    /**
     * Returns true once waitTicksBeforeDriving consecutive below-threshold readings have been
     * stored. Returns false while the run is shorter, or on an above-threshold reading.
     */
    private boolean checkNonDrivingTicksForNotDriving(float probDriving, Date timestamp){
        if(!clearsDrivingThreshold(probDriving)){//if not above threshold then its NOT_DRIVING
            waitTicksDrivingProb.add(probDriving);
            waitTicksDrivingTime.add(timestamp);
            nonDrivingTicks++;
            if(nonDrivingTicks>=waitTicksBeforeDriving){
                return true;
            }else{
                return false;
            }
        }else{
            return resetDrivingTicks(probDriving, timestamp);
        }
    }
    /**
     * Truncated whole seconds, never below 1, so GHFilter never divides by zero. For example,
     * 1999 ms gives 1, and 400 ms gives 1 too.
     */
    private float dateDiffSeconds(Date date1, Date date2){
        float secs=((date1.getTime()-date2.getTime())/1000);
        return secs<=1 ? 1 : secs;
    }
    private float GHFilter(float probDriving, Date timestamp){
        float resultant=probDriving-probPredicted;
        float timeDiff=dateDiffSeconds(timestamp,lastTick);
        float probCorrected=probPredicted+alpha*resultant;
        float rocCorrected=rocPredicted+beta*resultant/timeDiff;
        float rorocCorrected=rorocPredicted+gamma*gamma*resultant/timeDiff/timeDiff;
        probPredicted=probCorrected+rocCorrected*timeDiff+0.5f*rorocCorrected*timeDiff*timeDiff;
        rocPredicted=carryOverConst*rocCorrected+carryOverConst*rorocCorrected*timeDiff;
        rorocPredicted=carryOverConst*rorocCorrected;

        algoVariableCacheEntity.setProbPredicted(probPredicted +"");
        algoVariableCacheEntity.setTimeDiff(timeDiff +"");
        algoVariableCacheEntity.save();


        return probPredicted;
    }
    /**
     * Inclusive, so a reading equal to threshold counts as driving here, unlike NonDrivingAlert.
     */
    private boolean clearsDrivingThreshold(float prob){
        return prob>=threshold;
    }

    private boolean Initialize(float probDriving, Date timestamp){
        probPredicted=probDriving;
        lastTick=timestamp;
        rocPredicted=0;
        rorocPredicted=0;
        return clearsDrivingThreshold(probPredicted);
    }
    private boolean WhetherDriving(float probDriving, Date timestamp) {
        //calculate time diff
        float timeDiff=dateDiffSeconds(timestamp,lastTick);

        // timeDiff is measured from the previous reading.
        if (timeDiff>=forgetTimeSeconds){
            //too long since the last tick: reset history and decide from this reading
            return forgetPastAndPredict(probDriving,timestamp);
        }else{
            //count consecutive ticks below the driving threshold
            boolean nonDriving=checkNonDrivingTicksForNotDriving(probDriving, timestamp);
            //predict probDriving using GHfilter
            float prob=GHFilter(probDriving,timestamp);
            boolean driving=clearsDrivingThreshold(prob);
            //update the lastTick, after GHFilter has used the old one as its time step
            lastTick=timestamp;
            // Parked only when the filtered prediction is below threshold and
            // checkNonDrivingTicksForNotDriving returns true.
            if( !driving && nonDriving){
                return false;
            }
            return true;
        }
    }
    private boolean isDriving(float probDriving, Date timestamp){
        boolean returnval;
        // The first reading is decided directly from threshold.
        if(notInitialized){
            notInitialized=false;
            returnval = Initialize(probDriving, timestamp);
        }else{
            returnval = WhetherDriving(probDriving, timestamp);
        }
        return returnval;
    }
    /**
     * Caches each input under logId. Nothing else is kept between runs.
     */
    public boolean isParked(float probDriving, Date timestamp, long logId){

        algoVariableCacheEntity = new TrackingAlgoVariableCacheEntity();
        algoVariableCacheEntity.setLogId(logId);
        algoVariableCacheEntity.setProbDriving(probDriving +"");
        algoVariableCacheEntity.setTimestamp(timestamp.getTime()+"");
        algoVariableCacheEntity.save();
        return !isDriving(probDriving,timestamp);
    }
}
