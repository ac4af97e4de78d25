/*
 * A plain holder for one usage record: a name, a count, received and transmitted byte totals, and
 * a start and end time. The setters store values as given, with no checks, and unset fields stay 0
 * or null.
 */
package com.evdelia.udxp.datatracker.apis.model;

public class DataUsage {
    private String name;

    private int count;

    /**
     * Received and transmitted bytes are kept apart and no total is stored, so a caller adds them,
     * e.g. 1,000 received plus 250 sent gives 1,250.
     */
    private long rxBytes;

    private long txBytes;

    /**
     * Nothing here checks that endTime is not before startTime.
     */
    private long startTime;

    private long endTime;

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
