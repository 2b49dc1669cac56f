/*
 * Provides a static dispatchEvent hook whose body takes no action on its arguments.
 */
package com.valneria.gpm.qcc;

public class EventDispatcher {
    public static void dispatchEvent(int event_key, String params) {
    }
}
