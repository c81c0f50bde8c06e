package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface DeleteResultListener
	{
		void onResult( boolean success );
	}

	private final DeleteResultListener listener;

	public FileDeleteTask( DeleteResultListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		return new File( paths[0] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean success )
	{
		listener.onResult( success );
	}
}
