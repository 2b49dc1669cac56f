/*
 * A package-private callback that receives one measured delay as a short.
 */
package com.valneria.gpm.gem.core.speed;

interface IOnGetDelayListener {
    void onGetDelay(short delay);
}
