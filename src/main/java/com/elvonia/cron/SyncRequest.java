/*
 * Wraps a sync URL as a QueryUrl together with an id and a numeric ts. The one-argument
 * constructor targets the modified-objects API for the current user and fills in default query
 * fields. The two-string constructor rebuilds a stored cron URL and reads its ts. getData renders
 * the URL with whatever fields are set at that moment, so changes made through getParams or
 * setSyncType must come before it.
 */
package com.elvonia.cron;

import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.url.QueryUrl;

import java.net.MalformedURLException;

public class SyncRequest {
	private static final String TAG = "a";
	private final String id;
	private final Long timestamp;
	private Constants.SyncMode syncType = Constants.SyncMode.AUTO;
	private final QueryUrl params;

	public SyncRequest(Long timestamp) throws MalformedURLException {
		// The id carries the current user id, so user 42 gives objectsmodified-42.
		this.id = "objectsmodified-" + LoggerHolder.getLogger().getSessionStore().getUserId();
		this.timestamp = timestamp;
		this.params = new QueryUrl(Constants.ApiUrls.getModifiedObjects);
		this.fillDefaults();
	}

	public SyncRequest(String url, String cronId) throws MalformedURLException {
		this.params = new QueryUrl(url);
		this.id = cronId;
		// An older timestamp field is renamed to ts unless ts is already present, so the value is
		// then read from ts either way. For example, ?timestamp=500 becomes ?ts=500, and the
		// timestamp is 500.
		if (this.params.hasQueryField("timestamp") && !this.params.hasQueryField("ts")) {
			this.params.setQueryField("ts", this.params.getQueryField("timestamp"));
			this.params.removeQueryField("timestamp");
		}
		this.timestamp = Long.valueOf(this.params.getQueryField("ts"));
	}

	/**
	 * Adds uid, userids (the quoted ids of logged-in users), ts and synctype only where the URL
	 * lacks them, so values already in the URL win.
	 */
	private void fillDefaults() {
		String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
		if (!this.params.hasQueryField("uid")) {
			this.params.setQueryField("uid", userId);
		}

		if (!this.params.hasQueryField("userids")) {
			String uids = CommonUtils.joinQuoted(java.util.Arrays.asList(ObjectHandler.getLoggedInUsers()));
			this.params.setQueryField("userids", uids);
		}

		if (!this.params.hasQueryField("ts")) {
			this.params.setQueryField("ts", String.valueOf(this.timestamp));
		}

		if (!this.params.hasQueryField("synctype")) {
			this.params.setQueryField("synctype", Constants.SyncMode.AUTO.name());
		}

	}

	public String getData() {
		return this.params.getUrl();
	}

	/**
	 * Unlike the URL-string constructor, this one fills defaults, so the given QueryUrl itself
	 * gains any missing fields.
	 */
	public SyncRequest(String id, QueryUrl params, Long timestamp) {
		this.id = id;
		this.params = params;
		this.timestamp = timestamp;
		this.fillDefaults();
	}

	/**
	 * Overwrites any synctype with the lower-case mode name. fillDefaults writes the enum name
	 * unchanged, so the two give AUTO versus auto.
	 */
	public void setSyncType(Constants.SyncMode type) {
		this.params.setQueryField("synctype", type.name().toLowerCase());
	}

	public String getId() {
		return this.id;
	}

	public String getTimestamp() {
		return String.valueOf(this.timestamp);
	}


	public QueryUrl getParams(){
		return this.params;
	}
}
