/*
 * Sends an up or down vote for one article in the background. Set context and up before execute;
 * the result is true whatever the request did.
 */
package de.bralefen.svibe.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class RateUpDownTask extends AsyncTask<Article, Void, Boolean> {

	public Context context;
	public boolean up = false;

	@Override
    protected Boolean doInBackground(Article... articles) {

		NetworkAdapter adapter = new NetworkAdapter();
		adapter.rateArticle(articles[0], up, context);

		Log.d("VOO", "Voting");
		
		return true;
     }
}
