/*
 * Gives out one shared helper instance, created lazily; its status method takes function results
 * and does nothing with them.
 */
package com.valneria.gpm.reporter;

   public class TDMReportExecStatusHelper {
       private static volatile TDMReportExecStatusHelper sInstance = null;

       public static TDMReportExecStatusHelper getInstance() {
           // The second null check under the class lock, together with the volatile field, keeps
           // racing threads from creating two instances.
           if (sInstance == null) {
               synchronized (TDMReportExecStatusHelper.class) {
                   if (sInstance == null) {
                       sInstance = new TDMReportExecStatusHelper();
                   }
               }
           }
           return sInstance;
       }

       /**
        * Function status reporting; currently does nothing.
        */
       public void postFunctionStatus(final String methodName, final String methodParam, final int resultCode, final int errorCode, final String errorMsg, final int costTime) {
       }

   }
