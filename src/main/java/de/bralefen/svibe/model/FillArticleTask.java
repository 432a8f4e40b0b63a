/*
 * Loads one article's body in the background and passes the outcome to an optional completion
 * callback on the main thread.
 */
package de.bralefen.svibe.model;

import android.content.Context;
import android.os.AsyncTask;

public class FillArticleTask extends AsyncTask<Article, Void, Boolean> {

	/**
	 * Holds the outcome because doInBackground returns null; it is written on the worker thread
	 * and read in onPostExecute after that finishes.
	 */
	private boolean success = false;
	
	/**
	 * Must be set before execute; it is handed to NetworkAdapter for database access.
	 */
	public Context context;
    public FillArticleTaskCompletion completion;

	
	@Override
     protected Boolean doInBackground(Article... articles) {
		 
		 NetworkAdapter adapter = new NetworkAdapter();
		 this.success = adapter.fillArticle(articles[0], context);

         return null;
     }
     
     protected void onPostExecute(Boolean result) {
         super.onPostExecute(result);
         if (this.completion != null) {
        	 this.completion.articleFilled(this.success);
         }
     }
     
     public interface FillArticleTaskCompletion {
    	 public void articleFilled(boolean success);
     }
}
