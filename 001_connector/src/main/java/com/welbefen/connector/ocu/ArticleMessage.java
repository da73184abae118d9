/*
 * Article message whose body is a JSON array with one object per article, in list order, keyed
 * title, description, url, pic_url, type and resource_id.
 */
package com.welbefen.connector.ocu;

import com.welbefen.connector.json.JSONStringer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

public class ArticleMessage implements Message {

	private List<Article> articles;

	public ArticleMessage(List<Article> articles) {
		this.articles = articles;
	}

	public List<Article> getArticles() {
		return articles;
	}

	/**
	 * @return 文章列表的 JSON 文本，出错时为 null
	 */
	public String getArticleBody() {
		try {
			JSONWriter writer = new JSONStringer().array();
			// articles must be non-null; an empty list yields "[]".
			for (Article art : articles) {
				writer.object().key("title").value(art.getTitle()).key("description").value(art.getDescription()).key("url").value(art.getUrl())
						.key("pic_url").value(art.getPicUrl()).key("type").value(art.getType()).key("resource_id").value(art.getResourceId()).endObject();
			}
			return writer.endArray().toString();
		} catch (JSONException e) {
			// Errors are printed and turned into a null body instead of being thrown, so callers
			// must check for null.
			e.printStackTrace();
			return null;
		}
	}
}
