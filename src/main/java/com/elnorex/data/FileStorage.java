/*
 * Saves and loads route files on background threads. A save fetches each route's url, writes the
 * text to a private app file named by the route id, records the route through RouteDBHandler and
 * passes the text to AudioDownloader. A load reads that file back. Both results reach
 * FileStorageInterface.onComplete on the main thread, so callers get nothing useful from the
 * return values.
 */
package com.elnorex.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.elnorex.type.Route;
import com.elnorex.utility.AudioDownloader;
import com.elnorex.utility.ServiceHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileStorage {
	
	private Activity activity;
	
	public FileStorage(Activity activity) {
        this.activity = activity;
    }
	
	public void downloadAudioFiles(String routeString)
	{
		AudioDownloader adownloader = new AudioDownloader(activity);
		adownloader.downloadAudioFiles(routeString);
	}

	public void saveFile(Route route,FileStorageInterface fsi)
	{
		new SaveFileTask(fsi).execute(route);
	}
	
	/**
	 * Fields are written in doInBackground and read in onPostExecute. After several routes they
	 * hold the last fetched text and the last route that saved.
	 */
	private class SaveFileTask extends AsyncTask<Route, Void, Void> {
		Route savedRoute=null;
		String fileContents;
		private FileStorageInterface mFSI;

		public SaveFileTask(FileStorageInterface fsi){
			mFSI = fsi;
		}

		@Override
		protected Void doInBackground(Route... params) {
			// A failure on one route is printed and the loop moves on to the next one.
			// fileContents is overwritten for each route, even with null.
			for (Route route : params) {
				try {
					fileContents = new ServiceHandler().makeServiceCall(route.url, ServiceHandler.GET);
					if (fileContents != null) {
						String filename = route.id;
						try (FileOutputStream outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
							outputStream.write(fileContents.getBytes());
						}

						// The row is added only after the file write finishes, so a write that
						// throws leaves no row.
						RouteDBHandler db = new RouteDBHandler(activity);
						db.addRoute(route);
						route.isDownloaded=true;
						savedRoute = route;

					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
        protected void onPreExecute() {
			// Reset so the callback gets null when no route is saved.
			savedRoute=null;
        }
		@Override
		protected void onPostExecute(Void result) {
			System.out.println("saved file is "+fileContents);
			downloadAudioFiles(fileContents);
			mFSI.onComplete(savedRoute, fileContents);
		}
	}

	/**
	 * Always returns null. A null route starts no task, so the callback is never called.
	 */
	public String getFile(Route routeToGet, FileStorageInterface fsi)
	{
		if(routeToGet != null)
			new GetFileTask(fsi).execute(routeToGet);
		return null;
	}

	private class GetFileTask extends AsyncTask<Route, Void, String[]> {
		private FileStorageInterface mFSI;
		private Route currRoute;
		
		public GetFileTask(FileStorageInterface fsi){
			mFSI = fsi;
		}
		
		@Override
		protected String[]doInBackground(Route... route) {
			
			currRoute = route[0];
			String[] output=null;
			// Lines are joined without separators, so a file holding 'a' and 'b' on two lines
			// yields 'ab'. A missing file leaves output null.
			try (FileInputStream fIn = activity.openFileInput(currRoute.id)) {

				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);

				String readString = buffreader.readLine();
				StringBuilder sb = new StringBuilder();
				   while (readString != null) {
					    sb.append(readString);
					    readString = buffreader.readLine();
					}
					buffreader.close();
				output = new String[2];
				output[0]=sb.toString();
				output[1]=currRoute.id;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			return output;

		}
		@Override
		protected void onPostExecute(String[] result) {
			// A null result, from a missing or unreadable file, means the callback is not invoked.
			if (result!=null)
				mFSI.onComplete(currRoute,result[0]);
		}
	}


}
