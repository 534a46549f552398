/*
 * Event carrying one long schedule value, set in the constructor and readable or replaceable
 * through its getter and setter.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

public class UpdateTraceEvent {
    private long schedule;

    public UpdateTraceEvent(long schedule) {
        this.schedule = schedule;
    }

    public long getSchedule() {
        return schedule;
    }

    public void setSchedule(long schedule) {
        this.schedule = schedule;
    }
}
