/*
 * Uploads locally saved forum questions. When a question's content holds an img tag with a local
 * image, the image file is uploaded first and the content is rewritten to the server's path and
 * saved back. The content is then posted, and the local question is removed on 200 or on 205, 400
 * or 401. A missing image file deletes the question, while other failures keep it for a later run.
 */
package com.elvonia.sync2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.objects.ObjectHandler;

class QuestionUploader {
    private static final String TAG = "d";

    /**
     * Only the first img element's src is used, so further images in the same question are not
     * uploaded.
     */
    private static String extractImageSource(String content) {
        return org.jsoup.Jsoup.parse(content).select("img").first().attributes().get("src");
    }

      static void uploadQuestions(){
        try {

            JSONArray jsonArray = ObjectHandler.getAllUnsubmittedQuestions();
            for(int i=0; i<jsonArray.length(); i++){
                String objectid = "";
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String content = object.getString("object_value");
                    objectid = object.getString("object_id");

                    if (content.contains("<img")) {
                        // The content is JSON text, and its uid field names the user the image is
                        // uploaded for.
                        JSONObject jsonObject = new JSONObject(content);
                        String uid =  jsonObject.getString("uid");
                        content = uploadQuestionImage(content, uid);
                        // A failed image upload leaves the question for the next run.
                        if(content.length()<=0) continue;
                        // The rewritten content is saved before submitting, so the uploaded path
                        // is kept even if the post fails.
                        ObjectHandler.saveObject("forum_topic", objectid, "content", content);
                    }
                    submitQuestion(content, objectid);
                }catch (FileNotFoundException e){
                    // Only FileNotFoundException, thrown when the image file is absent, deletes
                    // the question; objectid is read before it can be thrown, so the right record
                    // is removed.
                    LoggerHolder.getLogger().getLogger().error(TAG + e.getMessage());
                    ObjectHandler.removeObject("forum_topic", objectid);
                }
                catch (Exception e){
                    LoggerHolder.getLogger().getLogger().error(TAG + " uploadQuestionsToServer " + e.getMessage());
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void submitQuestion(String content, String objectid) {

        HttpHelper httpHelper = new HttpHelper();
        // try to submit question to server
        HttpResult httpResult = httpHelper.post(ApiUrls.updateForumTopic,  content);

        // 200 removes the question as submitted; 205, 400 and 401 also remove it after logging, so
        // it is not retried; any other status keeps it for the next run.
        switch (httpResult.getStatusCode()){
            case 200:
                ObjectHandler.removeObject("forum_topic", objectid);
                break;
            case 205:
            case 400:
            case 401:
                LoggerHolder.getLogger().getLogger().error(TAG+ " submitQuestion user limit crossed");
                ObjectHandler.removeObject("forum_topic", objectid);
                break;
            default:
                LoggerHolder.getLogger().getLogger().error(TAG+ " error submitting question res: " + httpResult.getStatusCode());
                break;
        }
    }

    private static String uploadQuestionImage(String content, String uid) throws FileNotFoundException, UnsupportedEncodingException, JSONException {
        String imageSrc = extractImageSource(content);
        // A source starting with http is taken as already remote, so the content is returned
        // unchanged and submitted as is.
        if(imageSrc.startsWith("http")){
            return content;
        }
        // The content is raw JSON text, so the parsed src can still carry escape backslashes and
        // quotes; both are stripped before the path is used.
        String trimmedsrc = imageSrc.replace("\\", "");
        trimmedsrc = trimmedsrc.replace("\"", "");

        // check if the file name begins with file:,
        if(trimmedsrc.startsWith("file:,")){
            // skip the file:, prefix
            trimmedsrc = trimmedsrc.substring(6);
        }

        String response = "";
        // The cleaned path is resolved to an internal file path; if that file is missing,
        // FileNotFoundException makes the caller delete the question.
        String trimmedsrc2 = CommonUtils.resolveInternalPath(trimmedsrc.trim());
        File file = new File(trimmedsrc2);
        if(!file.exists()){
            throw new FileNotFoundException("Image file for forum question not found! Deleing the question ");
        }


        HttpResult  httpMessage = FileManager.uploadFile(ApiUrls.uploadForum + "&type=forum&uid="+ uid, file.getAbsolutePath());
        if(httpMessage.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()){
            response = httpMessage.getBody();

            JSONArray jArrayRes = new JSONArray(response);
            // The reply is a JSON array whose first element's filepath is the server-side path.
            JSONObject jObjectFilePath = jArrayRes.getJSONObject(0);

            String filepath = jObjectFilePath.getString("filepath");

            // Example: the filepath a/b c.png encodes to a%2Fb+c.png and then, after the replace
            // below, to a%2Fb%20c.png.
            String encordefilepath = URLEncoder.encode(filepath , StandardCharsets.UTF_8.name());
            //for space characters, you should change + by %20
            encordefilepath = encordefilepath.replace("+" , "%20");

            // Every occurrence of the cleaned local path in the content is replaced by the encoded
            // server path.
            String updatedcontent = content.replace(trimmedsrc, encordefilepath);

            return updatedcontent;
        }

        // A failed upload returns an empty string, so the caller neither saves nor submits.
        return "";
    }

}
