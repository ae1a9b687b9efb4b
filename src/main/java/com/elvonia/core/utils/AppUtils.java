/*
 * Static helpers for the app's Android shell. They build shareable file URIs, turn content and
 * document URIs back into file-system paths, and compose mail intents with attachments and a
 * device-details footer. They also rotate an image file in place, sign a URL with a timestamp and
 * digest, and show a confirm dialog that reloads the browser shell. The path helpers build on each
 * other: getPathFromUri queries the DATA column first and falls back to getFilePathFromUri, which
 * uses getDisplayName and the three authority checks. The mail helpers use the package name as
 * FileProvider authority, and sendGmail hands off to sendEmailWithAttachments when no matching
 * activity exists. Most methods read the context or activity from CoreApplication, so it must be
 * set up before they are called.
 */
package com.elvonia.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.memory.MemoryInfo;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Shared by the methods that report errors; fetched once when the class loads.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    private static AppConfig settings = AppConfig.getInstance();

    /**
     * On API 24 and later the URI comes from FileProvider with the package name as authority,
     * because plain file URIs cannot be handed to other apps there; older versions get a file URI.
     * Both branches first go through getTempFile, so the file may be prepared before the URI is
     * built.
     */
    public static Uri getFileUri(String destFile) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(CoreApplication.getAppContext(),getAppPackageName(),getTempFile(destFile));
        } else {
            return Uri.fromFile(getTempFile(destFile));
        }
    }

    public static String getUrlParams() {
        AppConfig settings = AppConfig.getInstance();
        // A missing and an empty "urlparams" value both map to null, so callers only need a null
        // check.
        if (settings.getValue("urlparams") != null && !settings.getValue("urlparams").isEmpty()) {
            return settings.getValue("urlparams");
        } else {

            return null;
        }

    }

    /**
     * Reads versionName of the app's own package; a failed lookup yields an empty string instead
     * of an exception.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Resolves a URI to a file-system path. On KitKat and later, document URIs are first handled
     * by provider authority. Any content URI that remains then goes through a DATA-column query,
     * file URIs return their path, and everything else yields null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                // The document id splits at ':' into volume and relative path; for example
                // "primary:DCIM/a.jpg" becomes <external storage root>/DCIM/a.jpg. Only the
                // primary volume and "home" are matched here; other volumes fall through to the
                // content query below with the document URI unchanged.
                if ("Primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if ("home".equalsIgnoreCase(split[0])) {
                    // For home documents only the display name is used. The result is that name
                    // appended to the public Documents directory path, returned as a plain string,
                    // or null if the provider gives no name.
                    String filename = getDisplayName(context, uri, null, null);
                    if (filename != null) {
                        Uri extUri = Uri.withAppendedPath(Uri.parse(Environment
                                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()),
                                filename);
                        if (extUri != null) {
                            return extUri.toString();
                        }
                    }
                    return null;
                }

            } else if (isDownloadsDocument(uri)) {
                DocumentsContract.getDocumentId(uri);
                // Download documents are resolved by display name alone, appended to the public
                // Downloads directory path. A missing name returns null instead of falling through
                // to the content query.
                String fileName = getDisplayName(context, uri, null, null);
                if(fileName != null) {
                    Uri extUri =
                            Uri.withAppendedPath(
                                    Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()),
                                    fileName);
                    if(extUri != null)
                        return extUri.toString();
                }
                return null;

            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] docIdParts = docId.split(":");
                // Media ids look like "image:42": the prefix picks the MediaStore collection and
                // the number becomes the _id selection argument for the query below. An unknown
                // prefix keeps the document URI but still applies the _id selection.
                String type = docIdParts[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[]{docIdParts[1]};
            }
        }
        // Reads the DATA column of the first row as the path. A null cursor or a missing column
        // throws inside the try, the trace is printed and the method ends with null. The cursor is
        // closed in finally, even when a row is returned.
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection,
                        selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs already carry the path, so no query is needed.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Queries with no projection and reads _display_name from the first row. Returns null when
     * there is no cursor, no row or an exception, and closes the cursor in every case where one
     * was opened.
     */
    private static String getDisplayName(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_display_name";

        String displayName = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                displayName = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * These three checks compare the authority exactly with the system document providers' names;
     * a URI with no authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Tries the DATA column through the current activity's resolver first and calls
     * getFilePathFromUri only when no value was found. A null URI gives "" and a null cursor
     * returns the raw URI path without the fallback. A missing DATA column is not caught here; it
     * propagates after the cursor is closed.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null)
            return "";

        String[] vidFile = {MediaStore.Images.Media.DATA};
        Cursor cursor = CoreApplication.getActivity().getContentResolver().query(uri, vidFile, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }

        String path = null;
        try {
            int column_index =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
        } finally {
            cursor.close();
        }
        if (path == null) {
            path = getFilePathFromUri(CoreApplication.getAppContext(), uri);
        }

        return path;
    }

    /**
     * Builds a two-button dialog on the browser shell activity. YES casts that activity to
     * BrowserShell and reloads its URL before dismissing, while NO only dismisses. Must run on the
     * UI thread with that activity still alive, since show() attaches a window to it.
     */
    public static void showConfirmDialog(String title, String message) {


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BrowserShell.getBorwserShellActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                BrowserShell activity = (BrowserShell) BrowserShell.getBorwserShellActivity();
                activity.loadUrl();
                dialog.dismiss();

            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Adds the device-details block after three line breaks and wraps each path in a FileProvider
     * URI under the package-name authority. It then starts a chooser from the application context,
     * which is why both intents carry FLAG_ACTIVITY_NEW_TASK. Any exception, for example a path
     * outside the provider's configured roots or null filePaths, is logged and nothing is sent.
     */
    public static void sendEmailWithAttachments(String[] snedTo, String subject, String[] filePaths, String body) {
        try {
            body = body +"\n\n\n"+AppUtils.getDeviceDetails().toString();
            //Put the file in an intent, along with other info and send it
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The rfc822 type limits the chooser to apps that handle mail messages.
            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, snedTo);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            List<Uri> uris = new ArrayList<Uri>();

            for(String path :filePaths){
                File file = new File(path);
                Uri fileUri = FileProvider.getUriForFile(CoreApplication.getAppContext(), CoreApplication.getAppContext().getPackageName(), file);

                uris.add(fileUri);
            }


            // The cast holds because the list was created as an ArrayList, the type this extra
            // requires.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            Intent chooser = Intent.createChooser(emailIntent, "Report Issue");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CoreApplication.getAppContext().startActivity(chooser);

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("database Dump creation Fialed " + e.getMessage());

        }

    }
    /**
     * Decodes the whole image as ARGB_8888 and rotates it by orientation degrees; for example, 90
     * turns a 400x300 bitmap into 300x400. The result is written as a quality-100 JPEG to
     * "<path>.copy". Only when compression succeeds is the original deleted and the copy renamed
     * over it, so a failed encode leaves the original in place. Any exception, including a decode
     * that returns null, gives false.
     */
    public static boolean rotateImage(String imagePath,int orientation){
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try{
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opt);
            bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            File copyFile = new File(imagePath+".copy");
            // The stream is closed in finally even if compress throws.
            FileOutputStream fos = new FileOutputStream(copyFile);
            boolean compressed;
            try {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
            if (compressed) {
                CommonUtils.deleteRecursively(imagePath);
                copyFile.renameTo(new File(imagePath));
                return true;
            }
        }catch(Exception e) {
            logger.error("Utilbit convertion failed file path -"+imagePath + e.getLocalizedMessage());

            return false;
        }
        return false;
    }
    /**
     * Always returns a File for destFile. First it asks FileUtils to ensure the parent directory
     * and the file exist, and when both report success it writes an empty string to the file.
     * Errors are only logged.
     */
    public static File getTempFile(final String destFile){
        File destFileInfo = new File(destFile);
        try {
            if (FileUtils.ensureParentDirectory(destFile)
                    && FileUtils.createFileIfMissing(destFile)) {
                FileUtils.writeStringToFile(destFile, "", false);
            }

        } catch (Exception ex) {
            logger.error(" getTempFile" + ex.getMessage());

        }
        return destFileInfo;
    }

    /**
     * Fixed label, independent of the package versionName that getAppVersion reads.
     */
    public static String getVersion() {
        return "V3-1.0";
    }
    /**
     * Normalises input first: no recipients means nothing is sent, and a null subject, body or
     * path array becomes empty. It then looks among activities that handle text/plain
     * ACTION_SEND_MULTIPLE for one whose package ends in ".gm" or whose class name contains
     * "gmail", and starts that one directly without a chooser. If none matches, it logs and
     * delegates to sendEmailWithAttachments, which also appends device details. Unlike that
     * method, exceptions here, such as from FileProvider, are not caught.
     */
    public static void sendGmail(String[] snedTo, String subject, String[] filePaths, String body)  {
        if((snedTo == null) || (snedTo.length == 0)){
            return;
        }
        if(subject == null){
            subject = "";
        }
        if(body == null){
            body = "";
        }
        if(filePaths == null || (filePaths.length == 0)){
            filePaths = new String[0];
        }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        List<ResolveInfo> matches =  CoreApplication.getAppContext().getPackageManager().queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        // Each qualifying activity overwrites the previous one, so the last match wins.
        for(ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, snedTo);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

            List<Uri> uris = new ArrayList<Uri>();

            for (String path : filePaths) {
                File file = new File(path);
                Uri fileUri = FileProvider.getUriForFile(CoreApplication.getAppContext(), CoreApplication.getAppContext().getPackageName(), file);

                uris.add(fileUri);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) uris);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            CoreApplication.getAppContext().startActivity(emailIntent);
        }else{
            LoggerHolder.getLogger().getLogger().info("GMAIL App not found.");
            sendEmailWithAttachments(snedTo,subject,filePaths,body);
        }
    }
    /**
     * Returns the packageName from this app's own PackageInfo, the value the FileProvider calls in
     * this class use as authority; on failure it logs and returns "".
     */
    public static String getAppPackageName(){
        try {
            Context activtiy = CoreApplication.getAppContext();
            PackageManager manager = activtiy.getPackageManager();
            PackageInfo info; info = manager.getPackageInfo(activtiy.getPackageName(), 0);
            return info.packageName;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" getPackageName Fialed " + ex.getMessage());
        }
        return "";
    }

    public static String generateAuthUrl(String uriLink) {
        String refinedURI = uriLink;
        String path;
        try {
            path = new URL(uriLink).getPath();
            String mac = CryptoUtils.getMasterIv();
            long ts = CommonUtils.nowSeconds();
            String macSource = path + "?ts=" + ts + "&mac=" + mac;
            String resultMac = CommonUtils.md5Hex(macSource);
            // The separator is & when the input already has a query and ? otherwise.
            if(uriLink.contains("?"))
                refinedURI = uriLink + "&" + "ts=" + ts + "&mac=" + resultMac;
            else
                refinedURI = uriLink + "?" + "ts=" + ts + "&mac=" + resultMac;
        } catch (Exception ex) {
            logger.error("generateAuthURL "+ex.toString());
        }
        return refinedURI;
    }

    /**
     * Builds a plain-text report with one line per item: locale, app version and package, model,
     * Android release, brand, and total and available internal memory from MemoryInfo. If the
     * package lookup fails, the version lines are replaced by a note naming the package.
     */
    public static StringBuffer getDeviceDetails(){
        StringBuffer sb = new StringBuffer();
        Context activtiy = CoreApplication.getAppContext();

        sb.append("********** Device details **********");
        sb.append('\n');
        sb.append("Locale: ");
        sb.append(Locale.getDefault());
        sb.append('\n');

        try
        {
            PackageManager pm  = activtiy.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activtiy.getPackageName(), 0);
            sb.append("App Version: ");
            sb.append(pi.versionName);
            sb.append('\n');
            sb.append("Package: ");
            sb.append(pi.packageName);
            sb.append('\n');
        }
        catch (Exception e)
        {
            Log.e("CustomExceptionHandler", "Error", e);
            sb.append("Could not get Version information for ");
            sb.append(activtiy.getPackageName());
        }

        sb.append("Phone Model");
        sb.append(' ');
        sb.append(android.os.Build.MODEL);
        sb.append('\n');

        sb.append("Android Version :");
        sb.append(' ');
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append('\n');

        sb.append("Brand: ");
        sb.append(android.os.Build.BRAND);
        sb.append('\n');

        sb.append("Model: ");
        sb.append(android.os.Build.MODEL);
        sb.append('\n');

        sb.append("Total Internal memory: ");
        sb.append(MemoryInfo.getTotalInternalMemory());
        sb.append('\n');

        sb.append("Available Internal memory: ");
        sb.append(MemoryInfo.getAvailableInternalMemory());
        sb.append('\n');

        return sb;
    }
}
