package com.elvonia.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each form is a row keyed by form_id in table "form" (download) or "formupload" (upload), with a
 * text status. "0" means pending and "1" means attempted or in progress; both are picked up again
 * by the queue queries. "3" is set when the server answers created, and such rows are no longer
 * queued.
 */
public class Form {
	public String formId;
	String type;
	DatabaseManager dbHelper;
	private static String tag = "Form";

	private static final Object LOCK = new Object();

	private static Logger logger = LoggerHolder.getLogger().getLogger();
	private String className = Form.class.getSimpleName();

	public Form() {
	}

	/**
	 * @param formId2
	 * @param type2
	 *            indicates form for data download or upload
	 */
	public Form(String formId2, String type2) {
		this.formId = formId2;
		this.type = type2;
		dbHelper = DatabaseManager.getInstance();
		// Construction has a side effect: if no row exists for the id, one is inserted with status
		// "0", so creating a Form enqueues it.
		makeDbEntries();
	}

	/**
	 * helps to count the total number of forms
	 * 
	 * @return
	 */
	public static int countForms() {
		Cursor c = null;
		int count = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		try {
			c = db.rawQuery("Select count(*) from form", new String[] {});
			if (c != null) {
				if (c.moveToFirst())
					count = Integer.parseInt(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				if (c.moveToFirst())
					c.close();
			}
		}
		return count;
	}

	/**
	 * creates a form object from form description.
	 * 
	 * @param url
	 *            url from where download to be initiate
	 * @param formId2
	 */
	public static void downloadForm(String url, String formId2) {
		try {
			Form f = new Form(formId2, Constants.UploadConstants.FLAG_NO);
			// The status is "" when no row exists, so the url is then written.
			if (!(f.getDownloadStatus().contains("1"))) {
				f.setDownloadUrl(url);
			}
		} catch (Exception e) {
			logger.info(tag + " downloadForm" + e.getLocalizedMessage());
		}
	}

	/**
	 * Creates a formupload request object from a generalised request
	 * description
	 * @param url
	 *            url from where upload to be initiate
	 * @param formId2
	 * @param data
	 *            data to be uploaded
	 * */
	public static void uploadForm(String url, String formId2, String data) {
		Form form = new Form(formId2, Constants.UploadConstants.FLAG_YES);
		if (!(form.getUploadStatus().contains("1"))) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("url", url);
				jsonObject.put("data", data);
				form.saveFormData(jsonObject, "FORMUPLOAD");
			} catch (Exception e) {
				logger.info(tag + " uploadForm" + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * After file upload server sends a response to notify its local file id to
	 * its client. This method saves this file to the form that contains this
	 * file.
	 * 
	 * @param uploadId
	 * @param fileId
	 */
	private void saveFileId(String uploadId, String fileId) {
		try {
			JSONObject object = getUploadDetails();
			if (object == null)
				return;
			synchronized (dbHelper) {
				SQLiteDatabase db = dbHelper.getDatabase();
				// The upload id has the form "formId##key". For "f1##photo", the "data" JSON of
				// row "f1" gets key "photo" set to the server file id. The row is chosen by the
				// id's own prefix, not by this.formId.
				String[] upload_id = uploadId.split("##");
				// getUploadDetails returns null once the status is neither "0" nor "1", and then
				// nothing is saved.
				JSONObject temp = new JSONObject(object.getString("data"));
				temp.remove(upload_id[1]);
				temp.put(upload_id[1], fileId);

				ContentValues values = new ContentValues();
				values.put("data", temp.toString());
				db.update("formupload", values, " form_id = ? ", new String[] { upload_id[0] });
			}
		} catch (Exception e) {
			logger.info("set file ids " + e.getMessage());
		}
	}

	/**
	 * Downloads all pending forms from server
	 * @return
	 */
	public static boolean downloadAllForms() {
		// LOCK serialises concurrent download runs only; uploadAllForms does not take it.
		synchronized (LOCK) {
			boolean to_repeat = false;
			try {

				ArrayList<String> forms = getFormsToDownload();
				if (forms.size() == 0) {
					return to_repeat;
				}
				if(!LoggerHolder.getLogger().getAppSettings().isConnected()){
					return false;
				}
				for (String formId : forms) {
					// Once a sync run starts, the loop stops and returns false, even if earlier
					// forms were processed.
					if (Constants.SyncFlags.syncEnabled)
						return false;
					Form form = new Form(formId, Constants.UploadConstants.FLAG_NO);

					// Ids with this prefix are removed without any download attempt.
					if(formId.startsWith("s3_upload_"))
					{
						form.deleteForm();
					} else
					{
						if (form.download()){
							logger.info(form.formId+" form downloaded successfully");
                        }
					}

					// This is set for every processed form, whether or not it succeeded, so the
					// caller repeats while the queue is non-empty.
					to_repeat = true;
				}
			} catch (Exception e) {
				LoggerHolder.getLogger().getLogger().info("downloadForm " + e.getMessage());
			}
			return to_repeat;
		}
	}

	/**
	 *
	 * uploads all pending forms
	 * @return
	 */
	public static boolean uploadAllForms() {
		try {
			ArrayList<String> forms = getFormsToUpload();
			if (forms.size() == 0) {
				return false;
			}
			if (Constants.SyncFlags.syncEnabled) {
				return false;
			}
			for (String formId : forms) {
				if (Constants.SyncFlags.syncEnabled)
					return false;
				Form form = new Form(formId, Constants.UploadConstants.FLAG_YES);
				if(form.submitForm()){
				    logger.info(form.formId+" form uploaded successfully");
                }
			}
			// This returns true once the loop completes, even when some submits failed.
			return true;	
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info("uploadForm " + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns a list of form ids which need to be uploaded to server, i.e.
	 * forms with status 0 or 1.
	 * @return
	 */
	public static ArrayList<String> getFormsToUpload() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		ArrayList<String> arr = new ArrayList<String>();
		synchronized (db) {
			Cursor cursor = null;
			try {
				// Rows left at "1" by an interrupted attempt are selected again here.
				cursor = db.query("formupload", new String[] { "form_id" }, "status = ? or status = ? ",
						new String[] { "0", 1 + "" }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						arr.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
				logger.info(" getAllFormsToBeUploded " + e.getMessage());
			} finally {
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return arr;
	}

	/**
	 * Returns the ids of all forms to be downloaded.
	 * @return
	 */
	public static ArrayList<String> getFormsToDownload() {
		ArrayList<String> arr = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();


		// While a sync run is active, the download queue reads as empty.
		if (Constants.SyncFlags.syncEnabled) {
			return new ArrayList<String>();
		}
		synchronized (db) {
			Cursor cursor = null;
			try {
				cursor = db.query("form", new String[] { "form_id" }, "(status = ? OR status = ?)",
						new String[] { "0", "1" }, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						arr.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				logger.info(" getFormsToBeDownloded " + e.getMessage());
			} finally {
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}
		return arr;
	}

	/**
	 * Creates a database entry for a given form if none exists yet
	 */
	private void makeDbEntries() {
		Cursor c = null;
		try {
			synchronized (dbHelper) {
				SQLiteDatabase db = dbHelper.getDatabase();
				// The table is chosen by substring match on the type, so any type containing
				// FLAG_NO maps to "form" and every other type maps to "formupload".
				String table_name = type.contains(Constants.UploadConstants.FLAG_NO) ? "form" : "formupload";
				c = db.query(table_name, new String[] { "form_id" }, "form_id = ?", new String[] { formId }, null,
						null, null);
				if (c.moveToFirst()) {
					formId = c.getString(0);
					c.close();
					return;
				}
				c.close();
				ContentValues cv = new ContentValues();
				cv.put("form_id", formId);
				cv.put("status", "0");

				db.insert(table_name, null, cv);
			}
		} catch (Exception e) {
			logger.info(tag + " makeDbEntries Exception " + e.getMessage());
		} finally {
			if (c != null) {
				if (!c.isClosed())
					c.close();

			}
		}
	}

	/**
	 * Uploads the data of form to server
	 * @return
	 */
	private HttpResult uploadFormData() {
		HttpResult result = HttpResult.empty();
		try {
			JSONObject details = getUploadDetails();
			if (details == null)
				return result;
			String url = details.getString("url");
			HttpHelper helper = new HttpHelper();
			result = helper.post(url, details.getString("data"));
		} catch (Exception e) {
			logger.info("uploadFormData failed " + e.getMessage());
		}
		return result;
	}

	public void setDownloadUrl(String url) {
		SQLiteDatabase db = dbHelper.getDatabase();
		synchronized (dbHelper) {
			ContentValues cv = new ContentValues();
			cv.put("url", url);
			db.update("form", cv, " form_id = ? ", new String[] { formId });
		}
	}

	/**
	 * Inserts a file or data to the database. In case of data, data is saved
	 * whereas for file, a path and corresponding url is com.elvonia.objects.Form id for file
	 * and data acts as a identifier which points to one form.
	 * @param obj
	 * @param type
	 * @return false when the data could not be saved
	 */
	public boolean saveFormData(JSONObject obj, String type) {
		try {
			if (type.contains("FORMDOWNLOAD")) {
				// The file name is the current time in milliseconds, so each download gets its own
				// file.
				String filePath = Constants.StoragePaths.getDownloadDirectory() + "/"
						+ Calendar.getInstance().getTimeInMillis() + ".txt";
				if (FileUtils.ensureParentDirectory(filePath)) {
					if (FileUtils.createFileIfMissing(filePath)) {
						if (FileUtils.writeStringToFile(filePath, obj.getString("data").trim(), false)) {
							// The pending event is recorded only after the body is fully written.
							PendingEvents.setPendingEvent(getDownloadUrl(), formId, type, filePath);
							return true;
						} else {
							logger.info(tag + " Write file failed ");
						}
					} else {
						logger.info(tag + " File creation failed ");
					}

				} else {
					logger.info(tag + " DIR creation failed ");
				}
			} else {
				synchronized (dbHelper) {
					SQLiteDatabase Db = dbHelper.getDatabase();
					ContentValues cv = new ContentValues();
					cv.put("url", obj.getString("url"));
					cv.put("data", obj.getString("data"));
					// The url and data are stored before any file is registered, so the row
					// already holds the data that saveFileId will later rewrite.
					Db.update("formupload", cv, "form_id = ?", new String[] { formId });
					cv.clear();

					JSONObject temp = new JSONObject(obj.getString("data"));
					Iterator<String> iterator = temp.keys();
					while (iterator.hasNext()) {
						String temp2 = iterator.next();
						// File fields in the data look like "file##a##b". Parts a and b are
						// registered together with the id formId##key, and that id later returns
						// as upload_id in uploadFiles and saveFileId.
						if (temp.getString(temp2).contains("file##")) {
							String file_id = formId + "##" + temp2;
							String[] split = temp.getString(temp2).split("##");
							if (split.length > 2) {
								FileManager.setAsUploadFile(split[1], split[2], file_id);
							} else {
								// A file value with fewer than three parts is not registered, and the
								// scan goes on with the later keys.
								continue;
							}
						}
					}
					return true;
				}
			}

		} catch (Exception e) {
			logger.info(" save form data failed " + e.getMessage());
		}
		return false;
	}

	/**
	 * Sets the download status of the form
	 * @param status
	 */
	public void setDownloadStatus(String status) {
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			synchronized (dbHelper) {
				ContentValues cv = new ContentValues();
				cv.put("status", status);
				db.update("form", cv, "form_id = ?", new String[] { formId });
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info("setDownloadStatus status" + status + " Error: " + e.getMessage());
		}
	}

	/**
	 * This method first upload all files related to a particular form then
	 * connects to a particular server and sends form data
	 * @return
	 */
	public boolean submitForm() {
		boolean status = false;
		try {
			// uploadFiles returns false when a file of this form could not be uploaded, and in that
			// case the form data is not posted.
			boolean fileUploadStatus = uploadFiles();
			if (fileUploadStatus) {
				HttpResult result = uploadFormData();
				if (result.getStatusCode() == HttpResult.CODE_OK) {

					String message = null;
					try {
                        // notification_message is optional in the stored data. When it is absent,
                        // only a log line is written and the upload still counts as done.
                        message = new JSONObject(getUploadDetails().getString("data")).getString("notification_message");
                    }
                    catch (Exception e)
                    {
                        logger.info("no notification is set for file upload");
                    }


					if(message != null){
                        LoggerHolder.getLogger().getAppSettings().showNotification(message, getUploadDetails().getString("url"), "");
                    }
					status = true;
					// Both tables are cleared for this id, so the form leaves the upload queue.
					deleteForm();
					logger.info("all file upload done");
				}
			}
		} catch (Exception e) {
			logger.info("upload file failed" + e.getMessage());
		}
		return status;
	}

	/**
	 * Upload all files corresponding to a given form at a time.
	 * @return
	 */
	public boolean uploadFiles() {
		boolean status = false;
		boolean allUploaded = true;
		try {
			JSONArray array = FileManager.getPendingUploads(this.formId);
			if (array.length() == 0) {
				return true;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = (JSONObject) array.get(i);
				String server_url = temp.getString("server_url");
				String local_url = temp.getString("local_url");
				String id = temp.getString("id");
				String fileuploadid = temp.getString("upload_id");

				// Only entries whose upload id contains this form id and whose local file exists
				// are sent. Each one is marked "1" before its request.
				if (fileuploadid.contains(formId) && FileManager.fileExists(local_url)) {
					FileManager.updateUploadStatus(id, "1");
					HttpResult result = FileManager.uploadFile(server_url, local_url);
					if (result.getStatusCode() != HttpResult.CODE_OK) {
						logger.info(tag + " " + server_url + " file uplaod failed");
						allUploaded = false;
						continue;
					}
					// it should be array of json objects
					String file_id = new JSONArray(result.getBody()).getJSONObject(0).getString("fid");
					saveFileId(fileuploadid, file_id);

					// The local copy is kept when the form id contains UPLOAD_TYPES[0] and deleted
					// otherwise.
					if (!formId.contains(Constants.UploadConstants.UPLOAD_TYPES[0])) {
						FileManager.deleteFile(local_url);
					}
					logger.info(tag + " " + server_url + " file uploaded successfully fro the form id -" + formId);
				}
				// This is reached for every entry, including skipped ones. The result is true only
				// when no request for a file of this form failed, unless an exception escapes.
				status = true;
			}
		} catch (Exception e) {
			logger.info(tag + "upload file failed" + e.getMessage());
		}
		return status && allUploaded;
	}

	public String getDownloadUrl() {
		String url = "";
		SQLiteDatabase db = dbHelper.getDatabase();
		Cursor c = null;
		try {
			synchronized (dbHelper) {
				c = db.query("form", new String[] { "url" }, " form_id=? ", new String[] { formId }, null, null, null);
				if (c.moveToFirst()) {
					url = c.getString(0);
				}
			}
		} catch (Exception e) {
			logger.info(tag + " getDownloadUrl " + e.getMessage());
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		return url;
	}

	/**
	 * returns a json object which contains url and data related to a given form
	 */
	public JSONObject getUploadDetails() {
		Cursor cursor = null;
		JSONObject temp = null;
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			synchronized (dbHelper) {
				cursor = db.query("formupload", new String[] { "url", "data" }, "form_id = ? and (status = ? or status = ? )",
						new String[] { formId, "0", "1" }, null, null, null);
				if (cursor.moveToFirst()) {
					temp = new JSONObject();
					temp.put("url", cursor.getString(0));
					temp.put("data", cursor.getString(1));
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(className + " getUploadDetails " + e.getMessage());
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return temp;
	}

	/**
	 * Returns the upload status of the form, or null if none is found
	 * @return
	 */
	public String getUploadStatus() {
		Cursor cursor = null;
		String status = null;
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			synchronized (dbHelper) {
				cursor = db.query("formupload", new String[] { "status" }, "form_id= ? ", new String[] { formId }, null,
						null, null);
				if (cursor.moveToFirst()) {
					status = cursor.getString(0);
					cursor.close();
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info("getUploadStatus " + e.getMessage());
		} finally {
			if (cursor != null)
				if (!cursor.isClosed()) {
					cursor.close();
				}
		}
		return status;
	}

	/**
	 * gets the download status of the form
	 * @return
	 */
	public String getDownloadStatus() {
		// Returns "" when no row exists.
		String status = "";
		Cursor c = null;
		SQLiteDatabase db = dbHelper.getDatabase();
		try {
			synchronized (dbHelper) {
				c = db.query("form", new String[] { "status" }, " form_id=? ", new String[] { formId }, null, null,
						null);
				if (c.moveToFirst()) {
					status = c.getString(0);
				}
			}
		} catch (Exception e) {
			logger.info(tag + " getDownloadStatus " + e.getMessage());
		} finally {
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		return status;
	}

	/**
	 *Downloads the form from server
	 * @return
	 */
	public boolean download() {
		boolean status = false;
		// Status "1" is written before the request, so downloadForm will not overwrite the url
		// while this attempt runs.
		setDownloadStatus("1");
		try {
			HttpHelper httpHelper = new HttpHelper();
			HttpResult result = httpHelper.get(getDownloadUrl());
			if (result.getStatusCode() == HttpResult.CODE_OK) {
				try{
				String data = result.getBody();

					if (saveFormData(new JSONObject().put("data", data), "FORMDOWNLOAD")) {
						deleteForm();
						status = true;
					}
				}catch (Exception e){
					logger.info("downlaod form failed "+e.getMessage());
				}

			} else if (result.getStatusCode() == HttpResult.CODE_CREATED) {
				logger.info(" Processing " + this.formId);
				setDownloadStatus("3");
			} else if (result.getStatusCode() >= HttpResult.CODE_BAD_REQUEST && result.getStatusCode() < HttpResult.CODE_SERVER_ERROR) {
				logger.info(" Deleted form " + this.formId);
				deleteForm();
			}
		} catch (Exception e) {
			// Any exception during the request also removes the form rather than leaving it for
			// retry.
			logger.info(" Exception in download form Deleted form " + getDownloadUrl());
			deleteForm();
		}

		return status;
	}

	/**
	 * Delets a form from database
	 */
	public void deleteForm() {
		try {
			SQLiteDatabase db = dbHelper.getDatabase();
			synchronized (dbHelper) {
				logger.info(tag + " delete form ");
				// Both tables are cleared regardless of this form's type.
				db.delete("form", "form_id = ?", new String[] { formId });
				db.delete("formupload", "form_id = ?", new String[] { formId });
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info("deleteForm " + e.getMessage());
		}
	}
}
