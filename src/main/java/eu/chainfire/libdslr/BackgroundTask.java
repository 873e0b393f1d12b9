package eu.chainfire.libdslr;

import android.os.AsyncTask;

/** An AsyncTask whose subclasses override doInBackground, onPreExecute and onPostExecute. */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {
}
