/*
 * Immutable carrier for a study-time record that is starting: course id cid, chapter id ccid, the
 * current media path, ztb and a starting schedule value. All are fixed once in the constructor.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

//开始记录学时的事件
public class StartTraceEvent {
    private String cid;
    private String ccid;
    private String currentpath;
    /**
     * Boxed, so it may be null; unboxing it without a check would throw.
     */
    private Integer ztb;
    private long schedule;

    public StartTraceEvent(String cid, String ccid, String currentpath, Integer ztb, long schedule) {
        this.cid = cid;
        this.ccid = ccid;
        this.currentpath = currentpath;
        this.ztb = ztb;
        this.schedule = schedule;
    }

    public String getCid() {
        return cid;
    }

    public String getCcid() {
        return ccid;
    }

    public String getCurrentpath() {
        return currentpath;
    }

    public Integer getZtb() {
        return ztb;
    }

    public long getSchedule() {
        return schedule;
    }
}
