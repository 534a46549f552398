/*
 * Event with no fields and an empty no-argument constructor; it carries no data.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

public class TraceErrorEvent {

    public TraceErrorEvent() {
    }
}
