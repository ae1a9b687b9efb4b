/*
 * Static helpers for a local document store. They read and write strings, copy files and trees,
 * zip one file, and unzip archives with a containment check. They also convert paths between plain
 * and StringCodec-encoded forms under the two roots AppConfig supplies as "documentroot" and
 * "sdcarddocumentroot". refreshFile ties these together: it unzips an archive into its own folder
 * and runs finalizeTempFiles on the result, and when the folder passes isEncodedPath it copies the
 * tree to the encoded path, optionally encodes the names, and removes the plain folder. Many error
 * paths log through LoggerHolder.getLogger(), which is null until setPlatformFactory runs, so that
 * must happen first.
 */
package com.elvonia.h.files;

import com.elvonia.crypto.CryptoUtils;
import com.elvonia.crypto.StringCodec;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Shared configuration singleton; the root paths are looked up through it on every call rather
     * than cached here.
     */
    private static AppConfig config = AppConfig.getInstance();
    private static String tag = "FileUtils";

    /**
     * Renames file within its own parent to StringCodec.encode of its name, first deleting any
     * entry already at that name. The new-name File is returned whether or not renameTo succeeded;
     * only success is printed.
     */
    public static File encodeFileName(File file) {
        String encodedName = StringCodec.encode(file.getName());
        String newPath = file.getParent() + "/" + encodedName;
        File newFile = new File(newPath);
        //delete the target if it exists
        newFile.delete();
        if (file.renameTo(newFile)) System.out.println( newFile.getAbsolutePath());
        return newFile;
    }

    /**
     * Reads the whole stream as characters in the platform default charset, 1024 at a time, and
     * closes it. Any read error returns "" instead of the partial text.
     */
    public static String readStreamToString(InputStream stream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            char[] buffer = new char[1024];
            int readBufCount;
            // read returns -1 only at end of stream; a zero-length read appends nothing and the
            // loop goes on.
            do {
                readBufCount = reader.read(buffer, 0, buffer.length);
                if (readBufCount > 0) {
                    sb.append(buffer, 0, readBufCount);
                }
            } while (readBufCount >= 0);
            if (stream != null) stream.close();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            return "";
        }
        finally {
            // Runs after success too, so the streams are closed a second time; by the Closeable
            // contract a repeated close has no effect.
            try {
                if (reader != null) reader.close();
                if (stream != null) stream.close();

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Dispatches on the source type. copyDirectory calls back here for every plain file, so the
     * two methods recurse together. Exceptions are printed, not rethrown, and nothing is returned,
     * so a caller gets no failure signal.
     */
    public static void copyFileOrDirectory(File fileSrc, File fileDest) {
        try {
            if (fileSrc.isDirectory()) {
                copyDirectory(fileSrc, fileDest);
            } else {
                copyFileContents(fileSrc, fileDest);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Writes the named file as a single entry named by its base name, then closes zos, so one call
     * completes the archive. The source is deleted afterwards when it is a regular file.
     */
    public static void addFileToZip(String srcFile, ZipOutputStream zos) {
        FileInputStream fis = null;
        try {

            System.out.println("Writing '" + srcFile + "' to zip file");
            File file = new File(srcFile);
            fis = new FileInputStream(file);
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file; a 0 result writes nothing.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
            // Closing zos writes the archive's central directory, so a later putNextEntry on the
            // same stream fails.
            zos.close();
            fis.close();

            if (file.isFile()) {
                file.delete();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " Zip file failure " + e.getMessage());
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Copies only the current entry: ZipInputStream.read returns -1 at the end of the entry, not
     * of the archive. Any existing file at filePath is truncated, and its parent directory must
     * already exist.
     */
    private static void extractZipEntry(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        try {
            byte[] bytesIn = new byte[4096];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    /**
     * Copies until read returns 0 or -1, then closes both streams and returns true. On failure it
     * returns false, and the finally block closes only out, so in stays open for the caller.
     */
    public static boolean copyStreamToFile(InputStream in, String Destination) {
        OutputStream out = null;
        try {
            // Open output stream
            out = new FileOutputStream(Destination);
            // Read from input stream and write to output file
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            // Close streams
            out.flush();
            out.close();
            in.close();
            return true; // File saved successfully

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("Copy DataBase" + e.getMessage());

            return false; // Failed to save file
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Writes the default-charset bytes of data to downloadStream and closes it; append is not
     * used. It returns true only if writing and every close succeed.
     */
    public static boolean writeStringToStream(OutputStream downloadStream, String data, boolean append) {
        InputStream in = null;
        boolean isSuccess = false;
        try {
            in = new ByteArrayInputStream(data.getBytes());

            // Read from input stream and write to output stream
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                downloadStream.write(buffer, 0, len);
            }
            in.close();
            downloadStream.close();
            LoggerHolder.getLogger().getLogger().info("File is copied successful!");
            isSuccess = true;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(tag + " Write file failure " + ex.getMessage());
        } finally {
            try {
                // Also runs after success, so both streams are closed again; an exception from
                // these closes turns the result to false.
                if (downloadStream != null) {
                    downloadStream.close();
                    in.close();
                }
            } catch (Exception ex) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Creates the directory that a path needs. The last segment is taken as a file name only if it
     * contains a dot: "/a/b/c.txt" creates "/a/b", while "/a/b/c" creates "/a/b/c". Returns true
     * when the directory exists afterwards. Returns false when the normalized path has no "/" past
     * index 0, as with "/x" or "x".
     */
    public static boolean ensureParentDirectory(String fullpath) {
        boolean ret = false;

        String lfullpath = CommonUtils.normalizePath(fullpath);
        File f = new File(lfullpath);
        if (lfullpath.lastIndexOf("/") > 0) {
            String fileName = lfullpath.substring(lfullpath.lastIndexOf("/"), lfullpath.length());
            if (fileName.length() > 0 && fileName.contains("."))
                lfullpath = lfullpath.substring(0, lfullpath.lastIndexOf("/"));
            try {
                File targetfavDir = new File(lfullpath);
                if (!targetfavDir.exists()) {
                    if (targetfavDir.mkdirs()) {
                        ret = true;
                    } else {
                        // mkdirs also returns false when the directory appeared in the meantime,
                        // so the result comes from checking whether it exists.
                        ret = new File(lfullpath).exists();
                    }
                } else
                    ret = true;
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Opens the file and delegates to unzipStream, which closes the stream. A missing file is
     * logged and gives false.
     */
    public static boolean unzipFile(String zipFilePath, String destDir) {
        try {
            return unzipStream(new FileInputStream(zipFilePath), destDir);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + "Unzip failed" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Writes the default-charset bytes of data, appending or truncating as append says. Returns
     * false if opening, writing or closing fails.
     */
    public static boolean writeStringToFile(String filePath, String data, boolean append) {
        FileOutputStream downloadStream = null;
        boolean isSuccess = false;
        try {
            downloadStream = new FileOutputStream(filePath, append);
            byte[] buffer = data.getBytes();
            downloadStream.write(buffer);
            isSuccess = true;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(tag + " Write file failure " + ex.getMessage());
        } finally {
            try {
                if (downloadStream != null) {
                    downloadStream.close();
                }
            } catch (Exception ex) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Returns the first listFiles entry whose lower-cased name ends with suffix. The suffix is
     * compared as given, so it must be lower case to match. listFiles has no guaranteed order.
     * Gives null when path is not a directory, nothing matches, or anything throws.
     */
    public static File findFirstFileBySuffix(String path, final String suffix) {
        File targetFile = null;
        try {
            File f = new File(path);
            //check the directory exists
            if (!f.isDirectory()) {
                System.out.println("Directory does not exists : " + path);
                return null;
            }
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(suffix);
                }
            };

            File[] files = f.listFiles(filter);
            if (files.length > 0) {
                //only take the first file
                File file
                        = files[0];

                System.out.println(file.getName());
                targetFile = file;
            }
        } catch (Exception e) {
        }
        return targetFile;
    }

    /**
     * Renames every entry below dir, depth first, to its encoded name; dir itself keeps its name.
     * A subdirectory is renamed before its children, so the recursion follows the File that
     * encodeFileName returns.
     */
    public static void encodeDirectoryTree(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {

            if (file.isDirectory()) {
                encodeDirectoryTree(encodeFileName(file));
            } else {
                encodeFileName(file);
            }
        }
    }

    /**
     * Uses mkdir, not mkdirs, so only the last level of the destination is created and its parent
     * must exist. Subdirectories recurse here; plain files go through copyFileOrDirectory.
     */
    public static void copyDirectory(File sourceDirectory, File destinationDirectory) {
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdir();
        }
        for (String f : sourceDirectory.list()) {
            if (new File(sourceDirectory, f).isDirectory()) {
                copyDirectory(new File(sourceDirectory, f), new File(destinationDirectory, f));
            } else {

                copyFileOrDirectory(new File(sourceDirectory, f), new File(destinationDirectory, f));
            }
        }
    }

    /**
     * Extracts every entry under destDir, creating destDir if needed. The first entry whose
     * canonical path leaves destDir, such as "../x", aborts the run with false. Entries extracted
     * before a failure stay on disk. zipIn, and with it inputStream, is closed in the finally
     * block.
     */
    public static boolean unzipStream(InputStream inputStream, String destDir) {
        File destDirectory = new File(destDir);
        if (!destDirectory.exists()) {
            destDirectory.mkdirs();
        }

        ZipInputStream zipIn = new ZipInputStream(inputStream);
        try {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                String filePath = destDirectory + "/" + entry.getName();
                // Canonical paths resolve ".." and links, so an out-of-tree entry is rejected
                // before anything is written for it.
                if (!isInsideDirectory(destDirectory, new File(filePath))) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // Creates the entry's parent directories before the output file is opened.
                    ensureParentDirectory(filePath);
                    // if the entry is a file, extracts it
                    extractZipEntry(zipIn, filePath);
                } else {
                    //create new directory
                    ensureParentDirectory(filePath);
                }
                // Skips any unread bytes of this entry so that getNextEntry starts at the next
                // header.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
            return true;
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + "Unzip failed" + e.getMessage());
            return false;
        } finally {
            try {
                zipIn.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * True when target equals directory or lies below it. The separator is appended before
     * startsWith so that "/data/app2" does not count as inside "/data/app".
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns true if the file already existed or was created. Returns false if createNewFile
     * reports that it appeared meanwhile, or throws, for example because the parent is missing.
     */
    public static boolean createFileIfMissing(String filePath) {
        boolean isFileCreated = true;
        File file = new File(filePath);
        if (file.exists()) return true;
        try {
            isFileCreated = file.createNewFile();

        } catch (Exception ex) {
            isFileCreated = false;
            LoggerHolder.getLogger().getLogger().error(tag + " Create file failure " + ex.getMessage());
        }
        return isFileCreated;
    }

    /**
     * Uses the same read loop as readStreamToString over a FileInputStream. A missing file gives
     * "" without logging; a read error gives "" with logging.
     */
    public static String readFileToString(String filePath) {
        File file = new File(filePath);
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        InputStream stream = null;
        try {
            if (!file.exists()) return sb.toString();
            stream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(stream));
            char[] buffer = new char[1024];
            int readBufCount;
            do {
                readBufCount = reader.read(buffer, 0, buffer.length);
                if (readBufCount > 0) {
                    sb.append(buffer, 0, readBufCount);
                }
            } while (readBufCount >= 0);
            stream.close();
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            return "";
        } finally {
            try {
                if (reader != null) reader.close();
                if (stream != null) stream.close();

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("file to string to data convestion failed" + e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory.
     * listFiles is null for a plain file, so the same call handles files. Failed deletes are
     * ignored.
     */
    public static void deleteRecursively(File fileOrDirectory) {

        File[] allContents = fileOrDirectory.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteRecursively(file);
            }
        }
        fileOrDirectory.delete();

    }

    /**
     * Overwrites dst with the bytes of src; the loop stops when read returns 0 or -1. Errors are
     * printed and logged, not thrown.
     */
    private static void copyFileContents(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerHolder.getLogger().getLogger().error(tag + " Exception in copy file " + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Delegates to CryptoUtils; finalizeTempFiles uses the returned boolean to decide whether to
     * swap in the temp file.
     */
    public static boolean encryptFile(String sourceFile, String destinationFile) {
        return CryptoUtils.encryptFile(sourceFile, destinationFile);
    }

    /**
     * Encodes each segment below whichever root the normalized value starts with, checking
     * documentroot before sdcarddocumentroot, then puts that root back in front. With documentroot
     * "/r", "/r/a/b" becomes "/r/" + enc(a) + "/" + enc(b). Values of length 0 or 1 come back
     * unchanged. A path that isEncodedPath rejects comes back normalized but otherwise unchanged.
     */
    public static String encodeDocumentPath(String value) {
        String resultUrl = "";
        if (value.length() <= 1) return value;


        String fullPath = CommonUtils.normalizePath(value);
        //check if paths are alread encoded
        if (CommonUtils.isEncodedPath(fullPath) == false) return fullPath;
        boolean iQpSuffix = false;
        String filevalue = "";
        String stripedFullPath = "";

        try {
            File f = new File(fullPath);
            if (fullPath.lastIndexOf("/") > 0 && fullPath.contains(".") && f.isFile()) {
                //check if last index is a file name
                filevalue = fullPath.substring(fullPath.lastIndexOf("/"));
            }
            else filevalue = "";

            String sdcardroot;
            if (fullPath.startsWith(config.getValue("documentroot"))) {
                sdcardroot = config.getValue("documentroot");
                stripedFullPath = fullPath.replace(sdcardroot, "");
            } else if (fullPath.startsWith(config.getValue("sdcarddocumentroot"))) {
                sdcardroot = config.getValue("sdcarddocumentroot");
                stripedFullPath = fullPath.replace(sdcardroot, "");
            }
            else stripedFullPath = fullPath;
            // split drops trailing empty strings, so a trailing "/" is lost. A leading "/" yields
            // an empty first element, which the loop turns back into "/".
            String[] urls = stripedFullPath.split("/");

            for (int i = 0; i < urls.length; i++) {
                if (urls[i].length() > 0)
                    resultUrl = resultUrl + StringCodec.encode(urls[i]) + "/";
                // the urls are conainign empty part in the string
                else resultUrl = resultUrl + "/";

            }


            // Removes the "/" appended after the last segment, so "/enc(a)/enc(b)/" becomes
            // "/enc(a)/enc(b)".
            resultUrl = resultUrl.substring(0, resultUrl.lastIndexOf("/"));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
        if (filevalue != null) {
            if (filevalue.contains("&iqp=true") || filevalue.contains("?iqp=true"))
                iQpSuffix = true;
            else iQpSuffix = false;
        }
        // The root is chosen again from fullPath in the same order as when it was stripped, so the
        // same root is put back.
        if (fullPath.startsWith(config.getValue("documentroot")) == true)
            return config.getValue("documentroot") + resultUrl;
        else if (fullPath.startsWith(config.getValue("sdcarddocumentroot")) == true)
            return config.getValue("sdcarddocumentroot") + resultUrl;
        else return resultUrl;

    }

    /**
     * Mirrors encodeDocumentPath, applying StringCodec.decodeIfEncoded to each segment. It has no
     * isEncodedPath check, so every path below a root is processed.
     */
    public static String decodeDocumentPath(String value) {

        String resultUrl = "";
        if (value.length() <= 1) return value;

        String fullPath = CommonUtils.normalizePath(value);
        String stripedFullPath = "";

        try {
            String sdcardroot;
            if (fullPath.startsWith(config.getValue("documentroot"))) {
                sdcardroot = config.getValue("documentroot");
                stripedFullPath = fullPath.replace(sdcardroot, "");
            } else if (fullPath.startsWith(config.getValue("sdcarddocumentroot"))) {
                sdcardroot = config.getValue("sdcarddocumentroot");
                stripedFullPath = fullPath.replace(sdcardroot, "");
            }
            else stripedFullPath = fullPath;
            String[] urls = stripedFullPath.split("/");

            for (int i = 0; i < urls.length; i++) {
                if (urls[i].length() > 0)
                    resultUrl = resultUrl + StringCodec.decodeIfEncoded(urls[i]) + "/";
                // the urls are conainign empty part in the string
                else resultUrl = resultUrl + "/";

            }


            resultUrl = resultUrl.substring(0, resultUrl.lastIndexOf("/"));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(e.getMessage());
        }
        if (fullPath.startsWith(config.getValue("documentroot")) == true)
            return config.getValue("documentroot") + resultUrl;
        else if (fullPath.startsWith(config.getValue("sdcarddocumentroot")) == true)
            return config.getValue("sdcarddocumentroot") + resultUrl;
        else return resultUrl;

    }

    /**
     * Removes both roots from the normalized value, then looks for the remainder under
     * documentroot first and sdcarddocumentroot second. When neither exists it returns the
     * documentroot candidate, so the result may not exist.
     */
    public static File resolveDocumentFile(String value) {



        String relativeUrl = CommonUtils.normalizePath(value);
        relativeUrl = relativeUrl.replace(config.getValue("sdcarddocumentroot"), "");
        relativeUrl = relativeUrl.replace(config.getValue("documentroot"), "");
        String primaryUrl = config.getValue("documentroot") + relativeUrl;
        File primary=new File(primaryUrl);
        File defaultfile= new File(primaryUrl);
        if(primary.exists())return primary;

        //look into the secondary
        String secondaryUrl = primaryUrl.replace(config.getValue("sdcarddocumentroot"), "");
        secondaryUrl = secondaryUrl.replace(config.getValue("documentroot"), "");
        secondaryUrl = config.getValue("sdcarddocumentroot") + secondaryUrl;
        File secondary =new File(secondaryUrl);
        if(secondary.exists())return secondary;

        return defaultfile;

    }


    /**
     * Unzips an archive into its own parent folder and deletes the archive whatever the unzip
     * result was. On success it runs finalizeTempFiles over that folder and writes
     * targetTemp.length() into "<tempPath>.len". It then publishes the folder to its encoded
     * location when isEncodedPath accepts it.
     */
    public static void refreshFile(String tempPath) {
        File targetTemp = new File(tempPath);

        if(targetTemp.exists()==false)return;

        // Falls back to "/" when the platform separator is absent or only at index 0; the folder
        // is everything before the last separator.
        int lastIndex = tempPath.lastIndexOf(File.separator);
        if (lastIndex < 1)
            lastIndex = tempPath.lastIndexOf("/");
        String destDirectory = tempPath.substring(0, lastIndex);
        boolean isSuccessUnzip = unzipFile(tempPath, destDirectory);

        //delete the archive once unzipped
        CommonUtils.deleteRecursively(tempPath);





        if (isSuccessUnzip) {
            finalizeTempFiles(destDirectory);
            File len=new File(tempPath + ".len");
            FileUtils.createFileIfMissing(len.getAbsolutePath());
            if(len.exists()){
                writeStringToFile(len.getAbsolutePath(),""+targetTemp.length(),true);
            }

        }
        // Without path encoding the target is this same folder: the files are already in place,
        // and deleting the target would delete them.
        if (!CommonUtils.isEncodedPath(destDirectory)) return;
        // The encoded target comes from the archive's parent, which is the same folder as
        // destDirectory.
        String targetFilePath = encodeDocumentPath(new File(tempPath).getParent());
        //delete previously exising file
        CommonUtils.deleteRecursively(targetFilePath);
        ensureParentDirectory(targetFilePath);
        copyFileOrDirectory(new File(destDirectory), new File(targetFilePath));
        // Boolean.parseBoolean enables encoding only for "true" in any letter case; a missing or
        // other value leaves names as copied.
        boolean isEncodingEnabled =  Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE"));
        if(isEncodingEnabled)FileUtils.encodeDirectoryTree(new File(targetFilePath));
        //delete at the very end

        CommonUtils.deleteRecursively(destDirectory);

    }
    /**
     * Does the publish step at the end of refreshFile for an already unpacked path. When
     * isEncodedPath accepts value, it replaces the tree at the encoded path with a copy, then
     * encodes every name below it regardless of PATH_ENCODE. Finally it removes the original. Any
     * exception is swallowed.
     */
    public static void moveAndRefreshFile(String value) {

            try {
            if (CommonUtils.isEncodedPath(value) == true) {
                String targetFilePath = encodeDocumentPath(value);

                CommonUtils.deleteRecursively(targetFilePath);
                ensureParentDirectory(targetFilePath);
                copyFileOrDirectory(new File(value), new File(targetFilePath));

                encodeDirectoryTree(new File(targetFilePath));
                CommonUtils.deleteRecursively(value);

            }
        }catch (Exception ignore){}




    }
    /**
     * Walks path depth first. Each file that CommonUtils.isEncryptedFile accepts is rewritten
     * through encryptFile into "<name>.temp", which then takes the original name. A "<name>.temp.len"
     * beside it becomes "<name>.len".
     */
    public static void finalizeTempFiles(String path){
        // Locks on the path String object itself, so only callers passing the same instance
        // exclude each other; equal but distinct strings do not.
        synchronized (path){
            File file=new File(path);
            if(file.exists()==false)return;
        if(file.isDirectory()){
          File[] files=file.listFiles();
          if(files!=null && files.length>0){
              for(File child:files){
                  finalizeTempFiles(child.getAbsolutePath());

              }
          }

        }
        else {
            //check if the file is encryted. then only encrypt
            if (CommonUtils.isEncryptedFile(file.getAbsolutePath())) {

                File tempFile = new File(file.getAbsolutePath() + ".temp");
                File len = new File(file.getAbsolutePath() + ".len");
                File tempLen = new File(file.getAbsolutePath() + ".temp.len");
                File encryptedFile = new File(file.getAbsolutePath());
                // Encrypts into the temp file first, so the original is deleted only after a
                // complete encrypted copy exists.
                boolean isFileCopied = FileUtils.encryptFile(file.getAbsolutePath(), tempFile.getAbsolutePath());
                if (isFileCopied) {
                    file.delete();
                    tempFile.renameTo(encryptedFile);
                    if (tempLen.exists())
                        tempLen.renameTo(len);
                } else
                    CommonUtils.deleteRecursively(tempFile.getAbsolutePath());
            }
        }
        }
    }

    /**
     * Returns every file and directory below path: each level's direct children first, then the
     * contents of each subdirectory in listing order. path itself is excluded. listFiles is null
     * for a missing path or a plain file, so path must be an existing directory.
     */
    public static List<File> listFilesRecursively(String path) {
        File f = new File(path);
        List<File> files = new ArrayList<>();
        File[] children = f.listFiles();
        List<File> itemsList = Arrays.asList(children);
        files.addAll(itemsList);
        for (File file : children) {
            if (file.isFile() == false) {
                if (file.isDirectory()) {
                    //it is folder
                    List<File> items = listFilesRecursively(file.getAbsolutePath());
                    files.addAll(items);
                }

            }
        }
        return files;
    }}
