/*
 * Loads integer settings from the app-private file "apm_standalone_cc" and passes them to the
 * native layer. The file must hold one JSON object that maps string keys to integers.
 * initNativeCCStrategyByStandalone opens the file through getCCFile, fills mRemoteCCMap through
 * parseCCJson, closes the stream and then posts each non-null pair with
 * GPMNativeHelper.postRemoteValue. The map belongs to the single instance from getInstance and is
 * never cleared, so pairs from earlier calls stay in it and are posted again.
 */
package com.valneria.gpm.standalonecc;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CC {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static CC sInstance;

	private HashMap<String, Integer> mRemoteCCMap = null;

	private CC() {
		mRemoteCCMap = new HashMap<String, Integer>();
	}

	public static CC getInstance(){
		if (sInstance == null) {
			sInstance = new CC();
		}

		return sInstance;
	}


	private FileInputStream getCCFile(Context ctx) throws FileNotFoundException{

		// A missing file gives null rather than an exception, so the caller can log it and stop.
		File fCC = ctx.getFileStreamPath("apm_standalone_cc");
		if(fCC == null || !fCC.exists())
		{
			return null;
		}

		return ctx.openFileInput("apm_standalone_cc");
	}


	private boolean parseCCJson(InputStream in){
		JsonReader reader = null;

		try {
			reader = new JsonReader( new InputStreamReader(in, "utf-8"));
			reader.setLenient(true);
		} catch (UnsupportedEncodingException e) {
			// never happened
			GPMLogger.e("utf-8 reader failed " + e.getMessage());
			return false;
		}

		try{
			// The top level must be an object; a file that starts with an array returns false
			// before anything is stored.
			if(reader.peek() != JsonToken.BEGIN_OBJECT)
			{
				GPMLogger.e("JSON PEEK ERROR: " + reader.peek());
				return false;
			}

			reader.beginObject();

			while(reader.hasNext()){
				String key = reader.nextName();
				// A value that is not an int throws an unchecked exception that is not caught
				// here. It reaches the catch in initNativeCCStrategyByStandalone, and pairs read
				// before it stay in the map. A repeated key keeps its last value.
				Integer val = reader.nextInt();

				mRemoteCCMap.put(key, val);
				GPMLogger.d("Parse: " + key  + " " + val);
			}

			reader.endObject();

		}catch (IOException e) {
			GPMLogger.e("standalone cc, Exception occured: " + e.getMessage());
			return false;
		}finally{
			try {
				if(reader != null){
					// Closing the reader also closes the stream it wraps.
					reader.close();
				}
			} catch (IOException e) {
			    // Returning here replaces the normal result, so a failed close gives false even
			    // after a full parse.
			    return false;
            }
		}

		GPMLogger.v("standalone cc parse finished");
		return true;
	}

	public void  initNativeCCStrategyByStandalone(Context ctx) {
		FileInputStream in = null;

		try {
			in = getCCFile(ctx);
			if(in == null){
				GPMLogger.e("standalone cc stream is null");
				return;
			}

			if(!parseCCJson(in)){
				GPMLogger.e("failed to parse standalone cc json");
				return;
			}

		}catch (Exception e) {
			GPMLogger.e("standalone cc, Exception occured: " + e.getMessage());
			return;
		} finally {
			if(in != null){
				try {
					in.close();
				} catch(Exception e){
					;
				}
			}
		}

		// Reached only after a successful parse; any failure above returns before anything is
		// posted.
		for (String key : mRemoteCCMap.keySet()) {
			Integer value = mRemoteCCMap.get(key);

			if (value != null) {
				GPMNativeHelper.postRemoteValue(key, value);
				GPMLogger.d("standalone cc " + key + " " + value);
			}
		}
	}

}
