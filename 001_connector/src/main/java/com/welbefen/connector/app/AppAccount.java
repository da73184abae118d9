/*
 * Supplies the app's credentials and endpoints from app.properties, and turns every relative
 * request path into a full URL. Account.api calls beforeRequest just before sending, and this
 * class answers it by prefixing rootUrl.
 */
package com.welbefen.connector.app;

import com.welbefen.connector.model.Account;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.utils.AppConfig;

import java.util.List;

/**
 * APP账号：配置取自 app.properties，请求地址都在 root_url 之下
 */
public class AppAccount extends Account {

	protected String appId = AppConfig.getValue("app_id");

	protected String appSecret = AppConfig.getValue("app_secret");

	protected String redirectUri = AppConfig.getValue("redirect_uri");

	protected String authorizeUrl = AppConfig.getValue("authorize_url");

	protected String rootUrl = AppConfig.getValue("root_url");// 服务器入口地址

	protected String apiPrefix = AppConfig.getValue("api_prefix");// 模块的前缀

	protected String accessToken = AppConfig.getValue("access_token");

	@Override
	protected String beforeRequest(String url, List<PostParameter> paramsList, List<PostParameter> headersList) {
		return rootUrl + url;
	}
}
