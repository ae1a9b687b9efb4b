/*
 * Runs a request described by a JSON string off the UI thread and passes the outcome to a
 * JavaScript callback in the browser shell's WebView. The JSON "method" field picks the action:
 * file upload when "data" starts with "file:" or "File:", POST, GET, download, device sync, or a
 * reflective call into IJavascript. doInBackground hands the parameters to executeRequest, which
 * saves the callback name and method in fields. onPostExecute then calls deliverResult, which
 * reads those fields to build a "javascript:callback(result)" URL. onPreExecute shows a progress
 * dialog only while the user is logged in.
 */
package com.elvonia.core.bootstrap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.sync2.DeviceSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class ApiRequestTask extends AsyncTask {

	private Activity activity;
	ProgressDialog progressDialog;
	/**
	 * Set by executeRequest on the background thread and read later by deliverResult. While it is
	 * empty, no callback is made.
	 */
	String callback = "";
	String method = "";

	private static final String TAG = "a";

	public ApiRequestTask(Activity act) {
		this.activity = act;
		progressDialog = new ProgressDialog(activity);
	}

	/**
	 * Only classname "Platform" is handled; any other classname returns "". Each item of the
	 * "data" array becomes a String argument, so the target IJavascript method must be public and
	 * take that many String parameters. For example, data ["a",1] calls name(String,String) with
	 * "a" and "1". Any failure is logged and gives "".
	 */
	private String processInternalApi(String apiJson) {
		String jsonRet = "";

		try {
			JSONObject json = new JSONObject(apiJson);
			String api = json.getString("url"); //  Method name
			String input = json.getString("data"); // JSON parameters
			String classname = json.getString("classname");
			if (classname.equalsIgnoreCase("Platform")) {

				Object[] parameters = new Object[] {};
				Class<?>[] parametersClass = new Class<?>[] {};
				// If "data" is not a JSON array, the error is logged and the lookup goes ahead
				// with empty arrays. That means a no-argument method with that name is called.
				try {
					JSONArray arr = new JSONArray(input);
					if (arr.length() > 0) {
						parameters = new String[arr.length()];
						parametersClass = new Class<?>[arr.length()];
					}
					for (int i = 0; i < arr.length(); i++) {
						parameters[i] = String.valueOf(arr.get(i));
						parametersClass[i] = String.class;
					}
				} catch (JSONException e) {
					LoggerHolder.getLogger().getLogger().error(
							" Asynctask " + e.getMessage());
				} catch (Exception e) {
					LoggerHolder.getLogger().getLogger().error(
							" Asynctask " + e.getMessage());
				}
				Object ret = null;
				IJavascript ijs = new com.elvonia.core.webshell.IJavascript(
						activity);
				Class<?> cls = ijs.getClass();
				Method method = cls.getMethod(api, parametersClass);
				ret = method.invoke(ijs, parameters);

				// A method returning null, including a void method, leaves the result as "".
				if (ret != null)
					jsonRet = String.valueOf(ret.toString());
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(TAG + " processAPIS " + e.getMessage());
		}
		return jsonRet;

	}

	/**
	 * Only json[0] is read. A missing "data", "url", "method" or "callback" field throws and makes
	 * the result "". The network branches return text of the form {"data":body,"status":code}.
	 */
	protected String executeRequest(String... json) {
		String apiJson = json[0];
		String api = "";
		String input = "";
		String apiMethod = "";
		String callback = "";
		String jsonRet = "";
		String inputurl = "";

		try {
			HttpResult.empty();
			JSONObject jsonObj = new JSONObject(apiJson);

			input = jsonObj.getString("data"); // JSON parameters
			api = jsonObj.getString("url"); //  Method name
			inputurl = "";
			if (jsonObj.has("localurl")) {
				inputurl = jsonObj.getString("localurl");
			}
			apiMethod = jsonObj.getString("method");
			this.method = apiMethod;
			callback = jsonObj.getString("callback");
			this.callback = callback;

			//*******************************File Upload Request//*******************************
			if (input.startsWith("file:") || input.startsWith("File:")) {
				// "file:" and "File:" have the same length, so this substring strips either
				// prefix.
				HttpResult res = FileManager.uploadFile(api, input.substring("file:".length()));
				JSONObject output = new JSONObject();
				output.put("data", res.getBody().trim());
				output.put("status", res.getStatusCode());
				jsonRet = output.toString();

				//*******************************Upload Request//*******************************
			} else if (apiMethod.equalsIgnoreCase("POST")) {

				HttpHelper http = new HttpHelper();
				HttpResult result = http.postWithHeaders(api, input, null);
				String res = result.getBody().trim();
				JSONObject output = new JSONObject();
				output.put("data", res);
				output.put("status", result.getStatusCode());
				jsonRet = output.toString();

				//***************************GET Request//*****************************
			} else if (apiMethod.equalsIgnoreCase("GET")) {

				String url = "";
				// The query is joined with "&" when the URL already has one. For example, "x?a=1"
				// with "b=2" gives "x?a=1&b=2", while "x" with "b=2" gives "x?b=2".
				if (api.contains("?") && input.length() > 0) {
					url = api + "&" + input;

				} else if (input.length() > 0) {
					url = api + "?" + input;

				} else {
					url = api;
				}
				HttpHelper http = new HttpHelper();
				HttpResult result = http.get(url);
				String res = result.getBody().trim();
				JSONObject output = new JSONObject();
				output.put("data", res);
				output.put("status", result.getStatusCode());
				jsonRet = output.toString();

				//**************************Download Request//***********************
			} else if (apiMethod.equalsIgnoreCase("DOWNLOAD")) {

				HttpHelper http = new HttpHelper();
				HttpResult result = http.downloadFile(api, inputurl, false);
				// "data" is parsed only for a non-empty value and a 200 status. A "sync" value of
				// false registers the download with FileManager. If "sync" is missing, the
				// exception makes the whole request return "".
				if (input.length() > 0 && result.getStatusCode() == 200) {
					JSONObject inputJson = new JSONObject(input);
					Boolean asyaProp = inputJson.getBoolean("sync");
					if (!asyaProp) {
						FileManager.addAsyncDownload(inputJson);
					}
				}
				String res = result.getBody().trim().toString();
				JSONObject output = new JSONObject();
				output.put("data", res);
				output.put("status", result.getStatusCode());
				jsonRet = output.toString();

			} else if (apiMethod.equalsIgnoreCase("Device")) {
				JSONObject deviceSync = AppConfig.getInstance().getJsonObject(
						"sync");
				if (deviceSync.getBoolean("device_sync")) {
					DeviceSync.syncDevice();
				}
			} else if (apiMethod.equalsIgnoreCase("internalapi")) {

				try {
					jsonRet = processInternalApi(apiJson);
				} catch (Exception e) {
					LoggerHolder.getLogger().getLogger().error( " Async Task isMultipleContentAvailable" + e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("\n Async Task " + e.getLocalizedMessage());
			return "";
		}

		return jsonRet;
	}

	/**
	 * The result is placed unquoted inside the call. For example, callback "onDone" with
	 * {"data":"ok","status":200} loads javascript:onDone({"data":"ok","status":200}), and an empty
	 * result gives onDone().
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);

		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		//dont call call back when call to save the device information in background.
		if (!method.equalsIgnoreCase("Device") && callback.length() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("javascript:").append(callback).append("(")
					.append(result).append(")");
			BrowserShell shell = ((BrowserShell) BrowserShell
					.getBorwserShellActivity());
			shell.getWebview().loadUrl(sb.toString());
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The cast requires that the parameter array passed to execute is itself a String array.
		return executeRequest((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!(progressDialog.isShowing())
				&& AppBootstrap.getInstance().isLoggedIn())  {

			// The dialog shows the pending URL held by AppBootstrap.
			progressDialog.setMessage(AppBootstrap.getInstance().getPendingUrl());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
