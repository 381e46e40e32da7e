/*
 * Holds an alarm time as an hour and minute, plus a flag for whether tracking should start. It is
 * Serializable with a fixed serialVersionUID, so it can be stored or passed as a whole.
 */
package com.qualeza.model;

import java.io.Serializable;

public class Alarm implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private int					hour, minute;
	private boolean				startTracking;

	public Alarm(int hour, int minute, boolean startTracking) {
		this.hour = hour;
		this.minute = minute;
		this.startTracking = startTracking;
	}

	/**
	 * Sets minute to 0, so new Alarm(7, true) means 7:00. Neither constructor checks hour or
	 * minute ranges.
	 */
	public Alarm(int hour, boolean startTracking) {
		this.hour = hour;
		this.minute = 0;
		this.startTracking = startTracking;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public boolean isStartTracking() {
		return startTracking;
	}

	public void setStartTracking(boolean startTracking) {
		this.startTracking = startTracking;
	}

}
