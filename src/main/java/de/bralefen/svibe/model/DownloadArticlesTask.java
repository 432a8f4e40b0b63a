/*
 * Refreshes the article list off the main thread and reports the outcome only through a local
 * broadcast with action "articles-loaded" and boolean extra "success". The task result itself is
 * always null.
 */
package de.bralefen.svibe.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

public class DownloadArticlesTask extends AsyncTask<Context, Integer, Boolean>{

	@Override
    protected Boolean doInBackground(Context... params) {
        Context context = params[0];
		NetworkAdapter adapter = new NetworkAdapter();
        boolean success = adapter.updateArticles(context);

        // The broadcast is sent even if there is an error
        Intent intent = new Intent("articles-loaded");

        intent.putExtra("success", success);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		return null;
    }

}
