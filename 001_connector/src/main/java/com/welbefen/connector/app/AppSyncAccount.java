/*
 * Syncs users and departments with a remote REST API through the inherited get, post, put and
 * delete helpers, using a Bearer token. getUser and getDepartment map a JSON response into a User
 * or Department. add, update and remove build form parameters by reflecting over the object's
 * getters and choose an endpoint from the object's exact class. They then turn the response's code
 * and message into an Error, where code 0 means success.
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AppSyncAccount extends AppAccount {

	static Logger log = Logger.getLogger(AppSyncAccount.class.getName());

	public AppSyncAccount() {
		client.setTokenType("Bearer");
		// The inherited accessToken is placed on the client at construction, so every call from
		// this account uses that one token.
		client.setToken(accessToken);
	}

	/**
	 * The login name goes into the path as given and is also sent as a parameter. Any MxException
	 * yields null. getString throws when a key is missing, so a reply lacking any of the eight
	 * fields also yields null rather than a partly filled User.
	 */
	public User getUser(String login_name) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			params.add(new PostParameter("login_name", login_name));
			String url = "/api/v1/users/" + login_name + "/by_login_name";
			JSONObject user_json = get(url, params.toArray(new PostParameter[params.size()]));
			User user = new User();
			user.setLogin_name(user_json.getString("login_name"));
			user.setEmail(user_json.getString("email"));
			user.setName(user_json.getString("name"));
			user.setTitle(user_json.getString("title"));
			user.setCellvoice1(user_json.getString("cellvoice1"));
			user.setCellvoice2(user_json.getString("cellvoice2"));
			user.setWorkvoice(user_json.getString("workvoice"));
			user.setEmp_code(user_json.getString("emp_code"));
			return user;
		} catch (MxException e) {
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Works like getUser, keyed by dept_code. A reply missing any of the five fields, or a failed
	 * request, gives null.
	 */
	public Department getDepartment(String dept_code) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			params.add(new PostParameter("dept_code", dept_code));
			String url = "/api/v1/departments/" + dept_code + "/by_dept_code";
			JSONObject dept_json = get(url, params.toArray(new PostParameter[params.size()]));
			Department dept = new Department();
			dept.setDept_code(dept_json.getString("dept_code"));
			dept.setShort_name(dept_json.getString("short_name"));
			dept.setFull_name(dept_json.getString("full_name"));
			dept.setDisplay_order(dept_json.getString("display_order"));
			dept.setParent_dept_code(dept_json.getString("parent_dept_code"));
			return dept;
		} catch (MxException e) {
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * add, update and remove map onto HTTP POST, PUT and DELETE respectively and never throw;
	 * every outcome comes back as an Error.
	 */
	public Error add(Organization o) {
		return post(o);
	}

	public Error update(Organization o) {
		return put(o);
	}

	public Error remove(Organization o) {
		return delete(o);
	}

	public Error photo() {
		List<PostParameter> params = new ArrayList<PostParameter>();
		return null;
	}

	private Error post(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			System.out.println(params);
			String url;
			// The class check is exact equality, so a subclass of Department or User falls through
			// to the networks endpoint.
			if (o.getClass().equals(Department.class)) {
				url = "/api/v1/departments";
			} else if (o.getClass().equals(User.class)) {
				url = "/api/v1/users";
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = post(url, params.toArray(new PostParameter[params.size()]), true);
			int code = error.getInt("code");
			String msg = error.getString("message");
			// Only 200 and 201 count as success and become Error(0, "操作成功"). Any other code passes
			// through with the server's message; a reply of code 404 with message m gives
			// Error(404, m).
			if (code == 200 || code == 201)
				return new Error(0, "操作成功");
			else
				return new Error(code, msg);
		} catch (MxException e) {
			// A request failure keeps its HTTP status. A reply missing code or message is reported
			// as 500.
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}

	private Error put(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			String url;
			if (o.getClass().equals(Department.class)) {
				// For a department the record is addressed by dept_code in the path, and for a
				// user by id.
				url = "/api/v1/departments/" + ((Department) o).getDept_code();
			} else if (o.getClass().equals(User.class)) {
				url = "/api/v1/users/" + ((User) o).getId();
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = put(url, params.toArray(new PostParameter[params.size()]));
			int code = error.getInt("code");
			String msg = error.getString("message");
			if (code == 200 || code == 201)
				return new Error(0, "操作成功");
			else
				return new Error(code, msg);
		} catch (MxException e) {
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}

	private Error delete(Organization o) {
		try {
			List<PostParameter> params = new ArrayList<PostParameter>();
			getInfo(o, params);
			String url;
			if (o.getClass().equals(Department.class)) {
				url = "/api/v1/departments/" + ((Department) o).getDept_code();
			} else if (o.getClass().equals(User.class)) {
				// User deletion uses a fixed path, so the user is identified only by the fields
				// that getInfo puts into the parameters.
				url = "/api/v1/users/delete";
			} else {
				url = "/api/v1/networks";
			}
			JSONObject error = delete(url, params.toArray(new PostParameter[params.size()]));
			int code = error.getInt("code");
			String msg = error.getString("message");
			if (code == 200 || code == 201)
				return new Error(0, "操作成功");
			else
				return new Error(code, msg);
		} catch (MxException e) {
			return new Error(e.getStatusCode(), e.getMessage());
		} catch (JSONException e) {
			return new Error(500, "服务器错误");
		}
	}

	/**
	 * For each field declared on the concrete class (inherited fields are not included), builds
	 * the getter name by upper-casing the first letter, so dept_code gives getDept_code. It
	 * requires a public no-argument getter. Any reflection failure aborts the whole call as an
	 * MxException, which the callers turn into an Error.
	 */
	private void getInfo(Organization o, List<PostParameter> params) throws MxException {
		try {
			Field[] fields = o.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				String fieldName = field.getName();
				String firstChar = fieldName.substring(0, 1).toUpperCase();
				String getterName = "get" + firstChar + fieldName.substring(1);
				Method getter = o.getClass().getMethod(getterName, new Class[] {});
				Object value = getter.invoke(o, new Object[] {});
				// Null values are skipped, so a request sends only the fields that are set.
				if (value != null) {
					params.add(new PostParameter(fieldName, value.toString()));
				}
			}
		} catch (Exception e) {
			throw new MxException(e);
		}
	}

}
