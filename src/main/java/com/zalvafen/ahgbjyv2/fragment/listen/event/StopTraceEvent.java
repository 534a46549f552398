/*
 * Mutable event holding six values: cid, ccid, currentpath, a boxed Integer ztb, a long schedule
 * and a flag string. The constructor sets all six at once, and each has a getter and a setter.
 * toString renders every field on one line.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

public class StopTraceEvent {
      private String cid;
      private String ccid;
      private String currentpath;
      /**
       * Boxed Integer, so unlike the primitive schedule it can be null; the constructor stores
       * whatever it receives.
       */
      private Integer ztb;
      private long schedule;
      private String flag;

    /**
     * cid comes before ccid and both are Strings, so swapping them at a call site still compiles.
     */
    public StopTraceEvent(String cid, String ccid, String currentpath, Integer ztb, long schedule,String flag) {
        this.cid = cid;
        this.ccid = ccid;
        this.currentpath = currentpath;
        this.ztb = ztb;
        this.schedule = schedule;
        this.flag=flag;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCcid() {
        return ccid;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public String getCurrentpath() {
        return currentpath;
    }

    public void setCurrentpath(String currentpath) {
        this.currentpath = currentpath;
    }

    public Integer getZtb() {
        return ztb;
    }

    public void setZtb(Integer ztb) {
        this.ztb = ztb;
    }

    public long getSchedule() {
        return schedule;
    }

    public void setSchedule(long schedule) {
        this.schedule = schedule;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null rather than throwing; for example, a
        // null ztb gives ztb=null.
        return "StopTraceEvent{" +
                "cid='" + cid + '\'' +
                ", ccid='" + ccid + '\'' +
                ", currentpath='" + currentpath + '\'' +
                ", ztb=" + ztb +
                ", schedule=" + schedule +
                ", flag="+flag+
                '}';
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
