/*
 * The Java that aidl generates for IMonitorService.aidl, cut to the members that are used.
 */
package com.valneria.gpm.service;

public interface IMonitorService extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IMonitorService {
        /**
         * The interface token that attachInterface registers this object under; it must match the
         * token clients query with.
         */
        private static final String DESCRIPTOR = "com.valneria.gpm.service.IMonitorService";

        public Stub() {
            // After this, queryLocalInterface with DESCRIPTOR in the same process returns this
            // object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }

    public int getInteger() throws android.os.RemoteException;

    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws android.os.RemoteException;
}
