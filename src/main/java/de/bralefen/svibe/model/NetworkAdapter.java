/*
 * Talks to the article backend with HTTP GET requests and mirrors the results into the local
 * database. getStringFromURL is the single fetch path. updateArticles uses it to replace the
 * stored article list, fillArticle to load one article's body, and rateArticle to send a vote. A
 * null body from it means failure, which the first two methods report as false. Each database
 * operation uses a new DatabaseManager.
 */
package de.bralefen.svibe.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAdapter {
	
	/**
	 * fillArticle and rateArticle read this on each call, but URL below is built from it once when
	 * the class loads, so changing it later does not change URL.
	 */
	public static String BASE_URL = "http://backend.example/";
	public static String URL = "" + BASE_URL + "articles.json";


	/**
	 * Returns true only if the list was fetched, parsed and synced. An HTTP failure or a null
	 * parse result returns false without touching the database.
	 */
	public boolean updateArticles(Context context) {
         String result = getStringFromURL(URL);
         
         List<String> articleIds = new ArrayList<String>();
         
         boolean success;

         if (result != null) {
             final List<Article> articles = Article.fromJSON(result);
             if (articles == null) {
                 return false;
             }

             Log.d("asdf", articles.toString());
             
             final DatabaseManager databaseManager = new DatabaseManager(context);

             try {
            	 // All updates, inserts and deletes run in one transaction, so an exception inside
            	 // rolls the whole sync back and the call throws SQLException.
            	 TransactionManager.callInTransaction(databaseManager.getConnectionSource(), new Callable<Void>() {
                     public Void call() throws Exception {
                         Dao<Article, Integer> dao = databaseManager.getDao();

                         for (Article article : articles) {

                        	 // check if an article with the sourceId is already in the DB
                        	 List<Article> existingArticle = dao.queryForEq("sourceId", article.getSourceId());
                        	 Article storedArticle = null;

                        	 if (existingArticle.size() > 0) {
                        		 storedArticle = existingArticle.get(0);
                        	 }
                        	 
                        	 // Rows are matched by sourceId, not by id. An existing row gets only
                        	 // the new score, so its other fields and any stored content are kept.
                        	 if (storedArticle != null) {
                        		 // this is not a new article
                        		 Log.d("asdf", "Creating not a new .. ");
                        		 storedArticle.setScore(article.getScore());
                        		 dao.update(storedArticle);
                        	 } else {
                        		 // this is a new article
                                 Log.d("asdf", "Creating NEW .. id: " + article.getId());
                                 dao.create(article);
                        	 }
                        	 
                        	 // generate the list of article ids to keep
                        	 articleIds.add(article.getSourceId());
                         }
                         
                         // delete articles not in that list anymore
                         List<Article> deletableArticles = dao.queryBuilder().where().notIn("sourceId", articleIds).query();
                         
                         // Example: the server sends A and B while the database holds A and C. A
                         // gets the new score, B is created, and C is deleted here.
                         for (Article deletable : deletableArticles) {
                        	 dao.delete(deletable);
                         }

                         return null;
                     }
                 });
                 // Reached only when the transaction committed.
                 success = true;
             } catch (SQLException e) {
                 e.printStackTrace();
                 success = false;
             }
         } else {
        	 success = false;
         }

         return success;
     }

	/**
	 * Returns true at once when content is already stored. Otherwise it fetches
	 * articles/<sourceId>.json, copies its "content" field into the article and updates the row. A
	 * fetch, JSON or database failure returns false, and a missing "content" key raises
	 * JSONException.
	 */
	public boolean fillArticle(Article article, Context context) {
         // content already present, nothing to download
         if (article.getContent() != null) {
             return true;
         }

         // download the current content
         String url = "" + BASE_URL + "articles/" + article.getSourceId() + ".json";
         String contents = getStringFromURL(url);

         boolean success = false;

         if (contents != null) {
             // write the article to the DB

             DatabaseManager dm = new DatabaseManager(context);
             Dao<Article, Integer> dao = null;

             try {
                 dao = dm.getDao();

                 // parse result
                 JSONObject jsonArticle = new JSONObject(contents);

                 if (contents != null) {
                     article.setContent(jsonArticle.getString("content"));
                     dao.update(article);
                 }

                 success = true;
             } catch (JSONException e) {
                 e.printStackTrace();
             } catch (SQLException e) {
                 e.printStackTrace();
             }
         }

         return success;
     }

     /**
      * Sends the vote as a GET to articles/<sourceId>/up or /down and discards the response; a
      * null article sends nothing.
      */
     public void rateArticle(Article article, boolean up, Context context) {
         if (article != null) {
             String theURL = "" + BASE_URL + "articles/" + article.getSourceId();

             if (up) {
                 // rate up
                 theURL += "/up";
             } else {
                 // rate down
                 theURL += "/down";
             }

             getStringFromURL(theURL);
         }
     }

     /**
      * Returns the body only for status 200; any other status, protocol error or I/O error gives
      * null. The connect timeout is 10000 ms, and ByteArrayOutputStream.toString() decodes the
      * bytes with the platform default charset.
      */
     private String getStringFromURL(String url) {
    	 
    	 String result = null;

    	 HttpParams my_httpParams = new BasicHttpParams();
    	 HttpConnectionParams.setConnectionTimeout(my_httpParams, 10000);

    	 HttpClient httpclient = new DefaultHttpClient(my_httpParams);

    	 try {

    		 HttpResponse response = httpclient.execute(new HttpGet(url));
    		 StatusLine statusLine = response.getStatusLine();

    		 if(statusLine.getStatusCode() == 200){

    			 ByteArrayOutputStream out = new ByteArrayOutputStream();
    			 response.getEntity().writeTo(out);
    			 out.close();
    			 result = out.toString();

    		 }
    	 } catch (ClientProtocolException e) {
    		 e.printStackTrace();
    	 } catch (IOException e) {
    		 e.printStackTrace();
    	 }

    	 return result;

     }
}
