/*
 * Builds HTML strings for the article views from bundled asset files and article fields. Each
 * public method starts from an empty buffer and appends asset text read by assetAsString. For an
 * article it then adds the image, the headings and the body. A failed asset read is printed and
 * only leaves that piece out; the method does not abort.
 */
package de.bralefen.svibe.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArticleMarkupBuilder {

	public static String markupForArticle(Article article, Context context) {
		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(assetAsString("style.css", context));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		buffer.append(String.format("<img src=%s / style=\"min-height: 100px;\">", article.getImageURL()));
		
		buffer.append(String.format("<h3>%s</h3><h1>%s</h1>", article.getSubtitle(), article.getTitle()));
		
		buffer.append(article.getContent());
		
		// The replace runs over the whole string, so a width="510" attribute in the stylesheet,
		// the headings or the body content becomes width="100%".
		return buffer.toString().replace("width=\"510\"", "width=\"100%\"");
	}
	
	/**
	 * Reads the asset as UTF-8 line by line and joins the lines with no separator, so line breaks
	 * are dropped. A missing asset throws from open before the reader exists; otherwise the reader
	 * is closed even if reading fails.
	 */
	private static String assetAsString(String path, Context context) throws IOException {
	    final StringBuilder buf = new StringBuilder();
	    InputStream       stream = context.getResources().getAssets().open(path);
	    BufferedReader    in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	    String str;

	    try {
	        while ((str=in.readLine()) != null) {
	            buf.append(str);
	        }
	    } finally {
	        in.close();
	    }

	    return buf.toString();
	}
	
	public static String imprintMarkup(Context context) {
		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(assetAsString("style.css", context));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			buffer.append(assetAsString("imprint.html", context));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return buffer.toString();
	}	
	
	public static String errorMarkup(Context context) {
		StringBuffer buffer = new StringBuffer();

		try {
			buffer.append(assetAsString("error.html", context));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Empty string when error.html could not be read.
		return buffer.toString();
	}
}
