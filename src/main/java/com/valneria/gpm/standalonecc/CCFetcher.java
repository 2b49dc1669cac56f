/*
 * Downloads the settings file that CC reads, on a background thread started by asynFetch. run
 * builds a URL prefix from the manifest meta-data key "VALNERIA.CC_URL", or from
 * Tools.decodeToString when that key is absent. It then calls doGet up to five times, pausing 100
 * ms after each failure. doGet requests prefix + app id + "_new" and writes the body to
 * "apm_standalone_cc_cache". Only after a full read does it rename that file over
 * "apm_standalone_cc" and set isFetchDone, which ends the retry loop.
 */
package com.valneria.gpm.standalonecc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CCFetcher implements Runnable {
	private final Context mCtx;
	private final String mAppId;
	/**
	 * Applied to both the connect and the read, so each of the five attempts can wait up to 10 s
	 * per phase.
	 */
	private static final int MAX_TIME_OUT = 10 * 1000; //  milliseconds
	/**
	 * Set only after the rename succeeds; run checks it as well as doGet's result.
	 */
	private boolean isFetchDone;

	public CCFetcher(Context context, String appid){
		mCtx = context;
		mAppId = appid;
		isFetchDone = false;
	}


	private boolean doGet(String preurl)
	{
		InputStream inputStream = null;
		FileOutputStream outputstream =null;
		BufferedOutputStream boutputstream = null;
		URL url = null;
		HttpURLConnection connection = null;
		int respcode = -1;
		int readsize = 0;
		long starttime = 0;
		long endtime = 0;

		StringBuilder strbuffer = new StringBuilder();
		// For example, prefix "P/" and app id 42 give "P/42_new".
		strbuffer.append(preurl)
		.append(mAppId)
		.append("_new");

		GPMLogger.i("Begin to fetch standalone cc: " + strbuffer.toString());
		starttime= System.currentTimeMillis();

		try {
			url = new URL(strbuffer.toString());
			connection = (HttpURLConnection) url.openConnection();
			if(connection == null)
				return false;

			connection.setConnectTimeout(MAX_TIME_OUT);
			connection.setReadTimeout(MAX_TIME_OUT);
			connection.connect();
			respcode = connection.getResponseCode();
			// A code of -1 (no valid HTTP reply) and any code of 400 or above count as a failed
			// attempt, and the existing file stays in place.
			if(respcode  == -1 || respcode >= 400)
			{
				connection.disconnect();
				GPMLogger.e("url resp code : " + connection.getResponseCode());
				GPMLogger.d("use cached standalone cc");
				return false;
			}

			inputStream=connection.getInputStream();
			if(inputStream == null)
			{
				GPMLogger.d("use cached standalone cc, input stream is null");
				return false;
			}

			// The download goes to a file of its own, so a read that fails midway leaves the cached
			// file as it was.
			outputstream=mCtx.openFileOutput("apm_standalone_cc_cache",Context.MODE_PRIVATE);
			if(outputstream == null)
				return false;

			boutputstream = new BufferedOutputStream(outputstream);
			if(boutputstream == null)
				return false;

			byte[] buffer = new byte[1024];
			// Copies the body in chunks of up to 1024 bytes until read returns -1.
			while((readsize =inputStream.read(buffer)) != -1)
			{
				boutputstream.write(buffer, 0, readsize);
			}

			boutputstream.flush();
			// The old file is deleted first so that renameTo has a free target.
			mCtx.deleteFile("apm_standalone_cc");
			mCtx.getFileStreamPath("apm_standalone_cc_cache").renameTo(mCtx.getFileStreamPath("apm_standalone_cc"));
			endtime = System.currentTimeMillis();
			GPMLogger.i("standalone cc file fetch time is : " + (endtime - starttime));
			isFetchDone = true;
			return true;

		} catch (Exception e) {
			GPMLogger.e("Fetch cc file error: " + e.getMessage());
			return false;
		}finally {
			if( null != inputStream )
			{
				try {
					inputStream.close();
				} catch (IOException e) {}
				inputStream = null;
			}
			if(null != connection)
			{
				connection.disconnect();
				connection = null;
			}
			// Closing the buffered stream also closes the FileOutputStream beneath it.
			if(null != boutputstream)
			{
				try {
					boutputstream.close();
				} catch (IOException e) {}
				boutputstream = null;
			}
		}
	}

	/**
	 * Returns "NA" when the package manager, meta-data or key is missing. Otherwise it adds a
	 * trailing slash when needed, so "x/cc" becomes "x/cc/" and the app id can be appended
	 * directly.
	 */
	static public String getManifestTargetURL(Context context)
	{
		String rt = "NA";

		PackageManager packageMgr = context.getPackageManager();
		if(packageMgr == null)
			return "NA";

		try
		{
			ApplicationInfo appInfo = packageMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null)
			{
				rt = appInfo.metaData.getString("VALNERIA.CC_URL", "NA");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			GPMLogger.d("getManifestTargetURL" + e.getMessage());
		}

		if (rt != null && !"NA".equals(rt) && rt.length() > 0 && rt.charAt(rt.length() - 1) != '/')
		{
			rt += '/';
		}

		return rt;
	}

	@Override
	public void run() {
		int fetchTimes = 0;

		String urlpre = getManifestTargetURL(mCtx);
		if(urlpre.equals("NA"))
		{
			urlpre = Tools.decodeToString("");
		}

		// At most five attempts. For example, two failures and then a success make three doGet
		// calls and two sleeps. Five failures also sleep after the last attempt.
		while(fetchTimes < 5 && !isFetchDone)
		{
			fetchTimes++;
			if(doGet(urlpre)){
				break;
			} else{
				//retry every 100 ms
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Returns immediately; the fetch runs on a new thread named "APM-STANDALONE-CC".
	 */
	public void asynFetch(){
		Thread thread = new Thread(this);
		thread.setName("APM-STANDALONE-CC");
		thread.start();
	}

}
