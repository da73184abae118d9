/*
 * Looks up single users and departments by their business keys and creates, updates or deletes
 * organization records through a JSON HTTP API. Lookups send a GET and copy fixed JSON fields onto
 * a new User or Department, returning null on any failure. add, update and remove first collect
 * the record's non-empty bean properties by reflection in getInfo. They then pick an endpoint from
 * the record's exact runtime class and send a POST, PUT or DELETE. The reply's code becomes an
 * Error, where code 0 means success, so callers never see exceptions from these calls.
 */
package com.welbefen.connector.app;

import org.json.JSONException;
import org.json.JSONObject;
import com.welbefen.connector.model.Error;
import com.welbefen.connector.model.MxException;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.organization.Department;
import com.welbefen.connector.organization.Organization;
import com.welbefen.connector.organization.User;
import com.welbefen.connector.utils.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AppSyncAccount extends AppAccount {
	
	static Logger log = Logger.getLogger(AppSyncAccount.class.getName());

	public AppSyncAccount() {
		super();
		// The token value is read from the inherited accessToken once, at construction, and sent
		// as a Bearer token by the client on every request this account makes.
		client.setTokenType("Bearer");
		client.setToken(accessToken);
	}

	/**
	 * 判断用户是否存在，存在则返回用户，不存在返回null.
	 */
	public User getUser(String login_name) {

		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			params.add(new PostParameter("login_name", login_name));
			// The login name travels both in the path and as a query parameter.
			String url = "/api/v1/users/" + login_name + "/by_login_name";
			JSONObject user_json = get(url, params
					.toArray(new PostParameter[params.size()]));

			// isNull is true both when login_name is absent and when it is JSON null, and either
			// case means no such user.
			if (user_json.isNull("login_name")) {
				return null;
			}

			User user = new User();

			// getString throws JSONException for any missing key, so a reply lacking one of these
			// fields makes the whole lookup return null.
			user.setLogin_name(user_json.getString("login_name"));
			user.setEmail(user_json.getString("email"));
			user.setName(user_json.getString("name"));
			user.setTitle(user_json.getString("title"));
			user.setCellvoice1(StringUtil.nullString(user_json
					.getString("cellvoice1")));
			user.setCellvoice2(StringUtil.nullString(user_json
					.getString("cellvoice2")));
			user.setWorkvoice(StringUtil.nullString(user_json
					.getString("workvoice")));
			user.setEmp_code(user_json.getString("emp_code"));

			return user;

		} catch (MxException e) {
			// 获取用户失败
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	public Department getDepartment(String dept_code) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			params.add(new PostParameter("dept_code", dept_code));
			String url = "/api/v1/departments/" + dept_code + "/by_dept_code";
			JSONObject dept_json = get(url, params
					.toArray(new PostParameter[params.size()]));

			// Unlike getUser there is no not-found check, so a reply without these keys ends in
			// the JSONException branch and returns null.
			Department dept = new Department();

			dept.setDept_code(dept_json.getString("dept_code"));
			dept.setShort_name(dept_json.getString("short_name"));
			dept.setFull_name(dept_json.getString("full_name"));
			dept.setDisplay_order(dept_json.getString("display_order"));
			dept.setParent_dept_code(dept_json.getString("parent_dept_code"));

			return dept;
		} catch (MxException e) {
			// 获取部门失败
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 新增组织架构
	 */
	public Error add(Organization o){
		return post(o);
	}
	
	/**
	 * 修改组织架构
	 */
	public Error update(Organization o){
		return put(o);
	}
	
	/**
	 * 删除组织架构
	 */
	public Error remove(Organization o){
		return delete(o);
	}
	
	/**
	 * 上传头像（尚未实现，始终返回null）
	 */
	
	public Error photo(){
		List<PostParameter> params = new ArrayList<PostParameter>();
		return null;
	}

	/**
	 * POST组织架构的方法
	 */
	private Error post(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			String url = null;
			// The class match is exact, so a subclass of Department or User falls through to the
			// networks endpoint.
			if (o.getClass().equals(Department.class)) {
				url = "/api/v1/departments";
			} else if (o.getClass().equals(User.class)) {
				url = "/api/v1/users";
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = post(url,
					params.toArray(new PostParameter[params.size()]), true);
			// The reply must carry both code and message, or the JSONException branch returns
			// Error 500. A code of 200 or 201 becomes Error(0, …); any other code is passed
			// through, for example 404 becomes Error(404, message).
			int code = error.getInt("code");
			String msg = error.getString("message");
			if(code != 200 && code != 201){
				return new Error(code, msg);
			}
			return new Error(0, "操作成功");
		} catch (MxException e) {
			// Request failures keep the exception's status code and message, so callers can tell
			// them apart from API-level codes.
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}
	
	/**
	 * PUT组织架构的方法
	 */
	private Error put(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			String url = null;
			if (o.getClass().equals(Department.class)) {
				url = "/api/v1/departments/" + ((Department) o).getDept_code();
			} else if (o.getClass().equals(User.class)) {
				// Users are addressed by id here, while departments use dept_code.
				url = "/api/v1/users/" + ((User) o).getId();
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = put(url,
					params.toArray(new PostParameter[params.size()]));
			int code = error.getInt("code");
			String msg = error.getString("message");
			if(code != 200 && code != 201){
				return new Error(code, msg);
			}
			return new Error(0, "操作成功");
		} catch (MxException e) {
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}
	
	/**
	 * DELETE组织架构的方法
	 */
	private Error delete(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			String url = null;
			if (o.getClass().equals(Department.class)) {
				url = "/api/v1/departments/" + ((Department) o).getDept_code();
			} else if (o.getClass().equals(User.class)) {
				// User deletion uses a fixed path, so the user's identity travels only in the
				// parameters gathered by getInfo.
				url = "/api/v1/users/delete";
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = delete(url,
					params.toArray(new PostParameter[params.size()]));
			int code = error.getInt("code");
			String msg = error.getString("message");
			if(code != 200 && code != 201){
				return new Error(code, msg);
			}
			return new Error(0, "操作成功");
		} catch (MxException e) {
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}
	
	/**
	 * 获取要提交的参数方法
	 * 
	 * @param o
	 * @param params
	 * @throws MxException
	 */
	private void getInfo(Organization o, List<PostParameter> params)
			throws MxException {
		try {
			// Only fields declared by the runtime class itself are read, not inherited ones, and
			// each needs a public no-argument getter. A missing getter throws, and the failure is
			// wrapped in MxException, which callers turn into an Error.
			Field[] fields = o.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				String fieldName = field.getName();
				// Example: field dept_code gives getter name getDept_code, because only the first
				// letter is upper-cased.
				String firstChar = fieldName.substring(0, 1).toUpperCase();
				String getterName = "get" + firstChar + fieldName.substring(1);
				Method getter = o.getClass().getMethod(getterName);
				Object value = getter.invoke(o);
				// 控制内容不能为空
				if (value != null) {
					String v = StringUtil.nullString(value.toString());
					if (v != null) {
						params.add(new PostParameter(fieldName, v));
					}
				}
			}
		} catch (Exception e) {
			throw new MxException(e);
		}
	}
}
