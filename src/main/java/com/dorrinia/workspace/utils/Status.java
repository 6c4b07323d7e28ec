package com.dorrinia.workspace.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State and progress of a long running operation. Progress is either set as a rate (0 to 100) or
 * counted: {@link #addQuantity(int)} adds work to do, {@link #increment()} marks work done.
 */
public class Status {

    /** The states an operation goes through. */
    public enum State {
        IDLE, RUNNING, FINISHED, FAILED
    }

    /** Nothing has run. */
    public static final Status IDDLE = new Status();

    private State state = State.IDLE;
    private float progressRate;
    private long quantity;
    private long done;

    public synchronized State getState() {
        return state;
    }

    /**
     * Starts over: running, nothing done.
     */
    public synchronized void reset() {
        state = State.RUNNING;
        progressRate = 0;
        quantity = 0;
        done = 0;
    }

    /** The operation ended; progress is full. */
    public synchronized void finish() {
        state = State.FINISHED;
        progressRate = 100;
    }

    /** The operation failed. */
    public synchronized void failed() {
        state = State.FAILED;
    }

    protected synchronized void setProgressRate(float rate) {
        state = State.RUNNING;
        progressRate = rate;
    }

    public synchronized void addQuantity(int amount) {
        state = State.RUNNING;
        quantity += amount;
        count();
    }

    public synchronized void increment() {
        increment(1);
    }

    public synchronized void increment(int amount) {
        done += amount;
        count();
    }

    private void count() {
        progressRate = quantity == 0 ? 0 : (float) Math.min(100.0, done * 100.0 / quantity);
    }

    /**
     * @return progress, 0 to 100
     */
    public synchronized double getPercentage() {
        return progressRate;
    }

    /**
     * @return {"state": IDLE|RUNNING|FINISHED|FAILED, "progress": 0..100}
     */
    public synchronized JSONObject toJSON() throws JSONException {
        return new JSONObject().put("state", state.toString()).put("progress", progressRate);
    }
}
