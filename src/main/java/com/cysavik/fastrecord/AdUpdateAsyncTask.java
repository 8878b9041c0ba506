/*
 * Background tasks that talk to a remote HTTP config and log server. adUpdateAsuncTask downloads
 * four integers in sequence and then sends a log request. On the UI thread it stores each positive
 * value in default SharedPreferences, together with the update time or an error count.
 * adUpdateClickAsuncTask sends a single log request carrying a network name.
 * adUpdateVersionAsuncTask reports the package version code and device id and saves the version in
 * preferences once the report goes through. readBody is the helper that turns a response body into
 * a String.
 */
package com.cysavik.fastrecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdUpdateAsyncTask {
	/**
	 * Reads the whole body in 1024-byte chunks; when a Content-Length is given (not -1) and more
	 * bytes arrive, it throws instead of returning. The stream is closed on every path, and the
	 * bytes are decoded with the platform default charset.
	 */
	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream inputStream = conn.getInputStream();
		try{
			int length = conn.getContentLength();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = inputStream.read(buf)) != -1){
				out.write(buf, 0, n);
				if(length >= 0 && out.size() > length)
					throw new IOException("Response longer than Content-Length");
			}
			return new String(out.toByteArray());
		}finally{
			inputStream.close();
		}
	}

	public static class adUpdateAsuncTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Each value stays -1 until its request parses, and onPostExecute stores only values above
		 * 0, so a failed or zero reply leaves the saved preference untouched.
		 */
		int AD_SHOW_PR = -1;
		int AD_SHOW_PR_ADMOB = -1;
		int AD_SHOW_PR_MOBCLIX = -1;
		int AD_SHOW_OF_DAY = -1;

		Context ctx = null;

		public adUpdateAsuncTask(Context context){
			ctx = context;
		}


		/**
		 * Requests run in a fixed order and the first failure returns false at once, so later
		 * values keep -1; for example, if the second request fails, only the day count is set.
		 */
		protected Boolean doInBackground(Integer... params) {
			try{
				URL url = new URL("http://www.vendor-site.example/config/fastrecord/adday");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);	
				conn.connect();
				// Every character except digits and dots is stripped, so a body such as 'value=15'
				// parses to 15; a remaining dot or an empty result makes parseInt throw, which
				// counts as a failure.
				AD_SHOW_OF_DAY = Integer.parseInt(readBody(conn).replaceAll("[^0-9.]", ""));
			}catch(IOException e){
				return false;
			}catch(Exception e){
				return false;
			}	

			try{
				URL url = new URL("http://www.vendor-site.example/config/fastrecord/admob");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);	
				conn.connect();
				AD_SHOW_PR_ADMOB = Integer.parseInt(readBody(conn).replaceAll("[^0-9.]", ""));
			}catch(IOException e){
				return false;
			}catch(Exception e){
				return false;
			}
			
			try{
				URL url = new URL("http://www.vendor-site.example/config/fastrecord/mobclix");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);	
				conn.connect();
				AD_SHOW_PR_MOBCLIX = Integer.parseInt(readBody(conn).replaceAll("[^0-9.]", ""));
			}catch(IOException e){
				return false;
			}catch(Exception e){
				return false;
			}

			try{
				URL url = new URL("http://www.vendor-site.example/config/fastrecord/adpr");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);	
				conn.connect();
				AD_SHOW_PR = Integer.parseInt(readBody(conn).replaceAll("[^0-9.]", ""));
			}catch(IOException e){
				return false;
			}catch(Exception e){
				return false;
			}		

			// The log request only opens and closes the stream, but if it fails the whole task
			// reports false even though the four values were already read.
			try{
				URL url = new URL("http://www.vendor-site.example/log/fastrecord/log.php");
				url.openConnection().getInputStream().close();				
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			SharedPreferences preferences = null;
			preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

			if(AD_SHOW_OF_DAY>0)
				preferences.edit().putInt("adShowDay", AD_SHOW_OF_DAY).commit();

			if(AD_SHOW_PR_ADMOB>0)
				preferences.edit().putInt("adMob", AD_SHOW_PR_ADMOB).commit();

			if(AD_SHOW_PR_MOBCLIX>0)
				preferences.edit().putInt("adMobclix", AD_SHOW_PR_MOBCLIX).commit();
			
			if(AD_SHOW_PR>0)
				preferences.edit().putInt("adShowPr", AD_SHOW_PR).commit();

			// Success records the current time and resets the error counter; failure increments
			// it, so three failed runs in a row leave adUpdateDateError at 3.
			if(result!=null && result){
				preferences.edit().putLong("adUpdateDate", System.currentTimeMillis()).commit();					
				preferences.edit().putInt("adUpdateDateError", 0).commit();
			}else{
				preferences.edit().putInt("adUpdateDateError", (preferences.getInt("adUpdateDateError", 0)+1)).commit();
			}
		}
	}

	public static class adUpdateClickAsuncTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Appended to the log query string exactly as given, without URL encoding.
		 */
		String adNet = "";
		Context ctx = null;

		public adUpdateClickAsuncTask(Context context, String adNetFromWhere){
			ctx = context;
			adNet = adNetFromWhere;
		}

		protected Boolean doInBackground(Integer... params) {
			String urlLogDir = "http://www.vendor-site.example/log/fastrecord/log_click.php?adNet="+adNet;
			try{
				URL url = new URL(urlLogDir);
				url.openConnection().getInputStream().close();				
			}catch(IOException e){
				e.printStackTrace();				
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			// No onPostExecute is defined for this task, so the returned value is not read.
			return null;
		}		
	}
	
	public static class adUpdateVersionAsuncTask extends AsyncTask<Integer, Void, Boolean> {
		
		Context ctx = null;

		public adUpdateVersionAsuncTask(Context context){
			ctx = context;			
		}

		/**
		 * Set from the package info in doInBackground and saved by onPostExecute; it stays 0 if
		 * the package lookup fails.
		 */
		int versionNumber = 0;
		protected Boolean doInBackground(Integer... params) {
			String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			String newVersion="";
			try {
				// If the lookup fails, the version is sent as an empty string and versionNumber
				// stays 0.
				PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
				newVersion = String.valueOf(pinfo.versionCode);
				versionNumber = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {				
			}catch (NullPointerException e) {				
			}
		
			try{
				URL url = new URL("http://www.vendor-site.example/log/fastrecord/log_update_version.php"+"?newVersion="+newVersion+"&id="+id);
				url.openConnection().getInputStream().close();				
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		protected void onPostExecute(Boolean result) {		
			
			SharedPreferences preferences = null;
			preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
					
			// The version code is stored only when the log request completed.
			if(result!=null){
				if(result){
					preferences.edit().putInt("iNewVersion", versionNumber).commit();
				}
			}
		}
	}
}
