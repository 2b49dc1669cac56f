package com.valneria.gpm.apm;

/**
 * Told by LifeCycleMgr when the game's main activity goes to the background, comes back, or is
 * destroyed.
 */
public interface ActivityStatusChangedInterface {
    void backgroud();

    void foreground();

    void onDestroy();
}
