/*
 * Declares one callback through which an observer receives each message as a plain string.
 */
package com.valneria.gpm.messageobserver;

public interface IMessageObserver {
    void onMessage(String msg);
}
