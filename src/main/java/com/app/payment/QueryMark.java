/*
 * Holds a long timestamp and an int count, both fixed by the constructor.
 */
package com.app.payment;

public class QueryMark {
    private long timestamp;
    private int count;

    public QueryMark(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }
}
