/*
 * Serves requests whose URI contains "/app/" from the app's bundled assets and returns null for
 * every other URI. The "/app/" marker is stripped to get the asset path, and a source stream is
 * then chosen in a fixed order. HTML, CSS and JS files go through a decrypting stream when the
 * "isappencrypted" setting is "true". Otherwise a copy held by the shared AssetCache wins over the
 * packaged asset. Any exception while opening a stream becomes an internal-error response.
 */
package com.elvonia.core.assets;

import com.elvonia.core.AssetCache;
import com.elvonia.core.CoreApplication;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.crypto.DecryptingInputStream;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.h.files.PathResolver;
import com.elvonia.h.files.ResponseFactory;
import com.elvonia.h.files.RouteHandler;

import java.io.InputStream;

public class AssetResourceHandler implements RouteHandler {

	private static Logger logger = LoggerHolder.getLogger().getLogger();
	private static AppConfig settings = AppConfig.getInstance();
	private static final String TAG = AssetResourceHandler.class.getSimpleName();
	/**
	 * Shared cache, checked before the packaged assets, but only for files that are not decrypted.
	 */
	private AssetCache assetStore = AssetCache.getInstance();

	@Override
	public HttpMessages.Response handle(String uri,
			HttpMessages.IHTTPSession session,
			PathResolver resolver) {

		try {
			if (!uri.contains("/app/")) {
				return null;
			}

			String mimeType = resolver.getMimeType(uri);
			if (uri.contains("/app/")) {
				InputStream resourceStream = null;
				boolean isEncrypted = false;
				// Every "/app/" occurrence is removed, so "/app/js/main.js" becomes "js/main.js",
				// a path relative to the assets root.
				uri = uri.replace("/app/", "");
				// This is a substring test, so any path containing ".js" qualifies, including one
				// ending in ".json".
				if((uri.contains(".html") || uri.contains(".css") || uri.contains(".js")) 
						&& (AppConfig.getInstance().getValue("isappencrypted").equalsIgnoreCase("true")) )
				{
					isEncrypted = true;
					// the ".len" asset holds the plain length of the encrypted file
					String lengthData = FileUtils.readStreamToString(CoreApplication.getAppContext().getAssets()
							.open(uri + ".len"));
					
					// Line breaks are stripped so that parseInt accepts text such as "1024\n". A
					// non-numeric value throws and turns into the error response.
					lengthData = lengthData.replace("\n","");
					lengthData = lengthData.replace("\r","");
					int fileSize = Integer.parseInt(lengthData);
					
					resourceStream = CoreApplication.getAppContext().getAssets()
							.open(uri);
					CryptoUtils.configureKeys("app");
					// The decrypting stream is given the plain length read from the ".len" asset.
					resourceStream = new DecryptingInputStream(resourceStream, fileSize);
					
				}

				// The isEncrypted guard keeps a cached copy from replacing the decrypting stream.
				if (assetStore.hasAsset(uri) && !isEncrypted) {
					resourceStream = assetStore.openAsset(uri);
				}

				// The stream is still null only when neither branch above set one. Opening a
				// missing asset here throws, which leads to the error response.
				if (resourceStream == null) {
					resourceStream = CoreApplication.getAppContext().getAssets()
							.open(uri);
				}
				return ResponseFactory.createStreamResponse(HttpMessages.Response.Status.OK, mimeType, resourceStream);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return ResponseFactory.internalError("Failed to extract source files from assets");
		}

		return null;
	}
}
