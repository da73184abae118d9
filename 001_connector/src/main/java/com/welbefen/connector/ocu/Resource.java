/*
 * Bean for an article whose content the platform stores. OcuAccountTest shows the title and
 * content uploaded ahead of the message, and the stored content read back from the platform's
 * record.
 */
package com.welbefen.connector.ocu;

/**
 * 由平台保存内容的文章
 */
public class Resource {

	private String title;
	private String subTitle;
	private String author;
	private String createTime;
	private String picUrl;
	/**
	 * Required: with null content the upload is refused and no message is sent.
	 */
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
