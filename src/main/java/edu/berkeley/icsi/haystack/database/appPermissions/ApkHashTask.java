/*
 * Computes an MD5 digest of one APK file on a lowest-priority thread and stores it, with the
 * caller's age and size, in GlobalState.APKsHashMap under the caller's key as the record
 * "age|size|hash|millis". If reading or hashing fails, the hash part is empty but the record is
 * still stored. The task then sleeps 500 ms before finishing.
 */
package edu.berkeley.icsi.haystack.database.appPermissions;

import android.util.Base64;
import android.util.Log;

import edu.berkeley.icsi.haystack.services.GlobalState;

import java.io.FileInputStream;
import java.security.MessageDigest;

public final class ApkHashTask implements Runnable {
	String apkPath;
	int age;
	long size;
	String hashKey;

	public ApkHashTask(String apkPath, int age, long size, String hashKey) {
		this.apkPath = apkPath;
		this.age = age;
		this.size = size;
		this.hashKey = hashKey;
	}
	
	public void run() {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		
		String hash = "";
		
		try{
		
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			
			FileInputStream fis = new FileInputStream(apkPath);
			byte[] dataBytes = new byte[1024];
			 
			int nread = 0;
	 
			while ((nread = fis.read(dataBytes)) != -1) {
				messageDigest.update(dataBytes, 0, nread);
			};
			fis.close();
	 
			byte[] mdbytes = messageDigest.digest();	
	 
			// Base64.DEFAULT breaks lines and ends with a newline, so every "\n" is removed to
			// keep the hash a single token inside the pipe-separated record.
			hash = Base64.encodeToString(mdbytes, Base64.DEFAULT).replace("\n", "");
			
		} catch (Exception e) {

			Log.e("Haystack.DB.Permission", "Exception computing hash" + e.getMessage());

		}
		
		long curr_time = System.currentTimeMillis();
		// For example, age 3 and size 2048 give "3|2048|<hash>|<millis>", or "3|2048||<millis>"
		// when hashing failed.
		String keyHash = String.valueOf(age) + "|" + String.valueOf(size) + "|" + hash + "|" + String.valueOf(curr_time); //age |  size | hash | time		
		GlobalState.APKsHashMap.put(hashKey, keyHash);
		
		try {
			Thread.sleep(500);
		}
		catch (Exception e) {
			Log.e("Haystack.DB.Permission", "Exception in sleep while computing hash: " + e.getMessage());
		}
		
	}
}
