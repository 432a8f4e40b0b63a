/*
 * Article rows kept by ORMLite in the "articles" table, plus a parser that turns the server's JSON
 * list into unsaved Article objects. Identity is the generated database id, so equality and
 * hashing only tell articles apart once each has been saved and given its id.
 */
package de.bralefen.svibe.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "articles")
public class Article {

	@DatabaseField(generatedId = true, columnName = "_id")
	private int id;

	@DatabaseField(index = true)
	private String sourceId;

	@DatabaseField
	private String uuid;

	@DatabaseField
	private String title;

	@DatabaseField
	private String subtitle;

	@DatabaseField
	private String summary;

	@DatabaseField
	private String content;

	@DatabaseField
	private String imageURL;

	@DatabaseField
	private int score;

	@DatabaseField
	private boolean deleted;

	@DatabaseField
	public boolean hasVoted;

	/**
	 * Parses a JSON array of article objects. Only sourceId is required; missing title, subtitle
	 * and summary become empty strings, missing uuid and imageURL become null, and a missing score
	 * becomes 0. Content, deleted and hasVoted keep their defaults. Any malformed element, or
	 * input that is not an array, returns null rather than a partial list, so callers must check
	 * for null.
	 */
	public static List<Article> fromJSON(String json) {
		List<Article> articles = new ArrayList<Article>();

		try {
			JSONArray array = new JSONArray(json);

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Article article = new Article();
				article.sourceId = object.getString("sourceId");
				// A fallback of null keeps a missing value apart from an empty one, which plain
				// optString would turn into "".
				article.uuid = object.optString("uuid", null);
				article.title = object.optString("title");
				article.subtitle = object.optString("subtitle");
				article.summary = object.optString("summary");
				article.imageURL = object.optString("imageURL", null);
				article.score = object.optInt("score");
				articles.add(article);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return articles;
	}

	public int getId() {
		return id;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getSummary() {
		return summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImageURL() {
		return imageURL;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Two unsaved articles both have id 0, so they compare equal here.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Article && ((Article) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
