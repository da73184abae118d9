/*
 * Plain bean for one article. ArticleMessage.getArticleBody writes title, description, url,
 * picUrl, type and resourceId, but never the resource object itself.
 */
package com.welbefen.connector.ocu;

/**
 * 图文消息中的一篇文章。type 为 "resource" 时，内容 resource 先上传到平台，得到 resourceId。
 */
public class Article {

	private String title;
	private String description;
	private String url;
	private String picUrl;
	private String type;
	/**
	 * Content to upload before sending; the tests show that a resource with null content makes the
	 * whole send return false with no message recorded.
	 */
	private Resource resource;
	/**
	 * Sent as resource_id; the test expects it to equal the id the platform assigned to the
	 * uploaded resource.
	 */
	private String resourceId;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
