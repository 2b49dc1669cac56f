/*
 * Reads memory figures for the current process through ActivityManager.getProcessMemoryInfo: total
 * PSS, the graphics summary, two entries from the private otherStats array when asked, and
 * swapped-out memory. Debug.MemoryInfo reports these in kilobytes. The ActivityManager and pid are
 * looked up once and kept in static fields. Every getPssMemorySize call leaves its PSS in
 * sPssCache, which getPssCache returns without a new query.
 */
package com.valneria.gpm.apm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;

import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class MemInfoFetcher {
	public static class PssInfo {
		public int mPss = 0;
		public int mGraphic = 0;
		public int mEGL = 0;
		public int mSwap = 0;
	}

	private static ActivityManager sActivityMgr = null;
	private static int sPid = 0;
	private static int sPssCache = 0;
	private static ActivityManager.RunningAppProcessInfo sOutState = new ActivityManager.RunningAppProcessInfo();
	private static final int OTHER_GRAPHICS = 14;
	private static final int ANDROID5_DALVIK_SWAP_IDX = 24;
	/**
	 * These are byte offsets into the parceled MemoryInfo on Android 5.x: 24, 24*2+4=52 and
	 * 24*3+8=80.
	 */
	private static final int ANDROID5_NATIVE_SWAP_IDX = ANDROID5_DALVIK_SWAP_IDX * 2 + 4;
	private static final int ANDROID5_OTHER_SWAP_IDX = ANDROID5_DALVIK_SWAP_IDX * 3 + 8;

	public static int getPssCache() {
		return sPssCache;
	}

	/**
	 * Integer division by 5, so a trim level of 15 gives 3 and 80 gives 16. If the query throws,
	 * the result is 4.
	 */
	public static int getMemTrimLevel() {
		try {
			ActivityManager.getMyMemoryState(sOutState);
		} catch (Exception e) {
			return 5 - 1;
		}
		return (sOutState.lastTrimLevel / 5);
	}

	/**
	 * Sums two fixed entries of otherStats. The array needs at least 132 entries or this throws,
	 * and getPssMemorySize catches that.
	 */
	private static int getEGL(int[] otherStats) {
		return otherStats[131] + otherStats[129];
	}

	/**
	 * From Android M the total comes from a memory stat string. On 5.0 and 5.1 three ints are read
	 * at fixed parcel offsets and summed. Other versions give 0.
	 */
	private static int getSwappedOut(Debug.MemoryInfo memoryInfo) {
		int swap = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			String swapStr = memoryInfo.getMemoryStat("summary.total-swap");

			if (swapStr != null) {
				swap = Integer.parseInt(swapStr);
			}
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
			Parcel data = Parcel.obtain();
			memoryInfo.writeToParcel(data, 0);
			data.setDataPosition(ANDROID5_DALVIK_SWAP_IDX);
			swap += data.readInt();
			data.setDataPosition(ANDROID5_NATIVE_SWAP_IDX);
			swap += data.readInt();
			data.setDataPosition(ANDROID5_OTHER_SWAP_IDX);
			swap += data.readInt();
			data.recycle();
		}

		return swap;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static PssInfo getPssMemorySize(Context appContext, boolean isCaptureEGL) {
		PssInfo pssInfo = new PssInfo();
		try {
			if (sActivityMgr == null) {
				sActivityMgr = (ActivityManager)
						appContext.getSystemService(Context.ACTIVITY_SERVICE);
			}
			if (sPid == 0) {
				sPid = android.os.Process.myPid();
			}

			// A missing activity service or pid returns the all-zero record and stores 0 in
			// sPssCache.
			if (sActivityMgr == null || sPid == 0) {
				return pssInfo;
			}

			int[] myMempid = new int[] { sPid };
			Debug.MemoryInfo[] memoryInfo = sActivityMgr.getProcessMemoryInfo(myMempid);
			if (memoryInfo != null && memoryInfo.length > 0) {
				pssInfo.mPss = memoryInfo[0].getTotalPss();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					String ret = memoryInfo[0].getMemoryStat("summary.graphics");
					if (ret != null) {
						pssInfo.mGraphic = Integer.parseInt(ret);
					}
				}
				if (isCaptureEGL) {
					// otherStats is private, so it is read by reflection. A missing field throws,
					// and the outer catch logs it.
					Field field = memoryInfo[0].getClass().getDeclaredField("otherStats");
					field.setAccessible(true);
					int[] otherStats = (int[] ) field.get(memoryInfo[0]);
					if (otherStats != null) {
						pssInfo.mEGL = getEGL(otherStats);
					}
				}

				pssInfo.mSwap = getSwappedOut(memoryInfo[0]);

				// add debug info
				GPMLogger.d("MemSz " + pssInfo.mPss + "  " + pssInfo.mGraphic + " "
						+ pssInfo.mEGL + " " + pssInfo.mSwap);
			}
		} catch (Exception e) {
			GPMLogger.e("PSS fetch error: " + e.getMessage());
		}
		// Runs even after a failure, so a failed read sets the cache to 0 or to the PSS read
		// before the error.
		sPssCache = pssInfo.mPss;
		return pssInfo;
	}
}
