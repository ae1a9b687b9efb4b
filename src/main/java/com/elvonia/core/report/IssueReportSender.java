/*
 * Builds an issue report from the two log sets in LogRecorder, flattening each to one line per
 * entry and writing them to activitylog.csv and weblog.csv in the download directory. It then
 * looks up the user's email by user id and passes both files to AppUtils.sendGmail as attachments.
 * The files are written before the user id check, so they are refreshed even when no mail is sent.
 */
package com.elvonia.core.report;

import com.elvonia.core.LogRecorder;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class IssueReportSender  {

    //parameters
    private String activityLogPath = Constants.StoragePaths.getDownloadDirectory() + "/activitylog.csv";
    private String webLogPath = Constants.StoragePaths.getDownloadDirectory() + "/weblog.csv";

    private String subject = "Report Issue";
    private String body = "please add your comments below, so that it will help us to improve our product";

   public void sendReport()
   {
       ArrayList<String> logs = LogRecorder.readLogs("0");
       ArrayList<String> webLogs = LogRecorder.readLogs("1");

       // A null list leaves its buffer empty, so its file gets empty content; an empty list writes
       // a placeholder line instead.
       StringBuffer logBuffer = new StringBuffer();
       StringBuffer weblogBuffer = new StringBuffer();

       if(logs != null)
       {
           if(logs.isEmpty())
           {
                logBuffer.append("No logs found");
           }

           for(int i = 0 ; i < logs.size() ; i++)
           {
               String str = logs.get(i);
               // Newlines inside an entry become tabs so each entry stays on one line: "a\nb" is
               // written as "a\tb" plus a newline.
               str = str.replace("\n","\t");
               logBuffer.append(str);
               logBuffer.append('\n');
           }
       }

      if(webLogs != null)
      {
          if(webLogs.isEmpty())
          {
              weblogBuffer.append("No web logs found");
          }

          for(int a = 0 ; a < webLogs.size() ; a++)
          {
              String ss = webLogs.get(a);
              ss = ss.replace("\n","\t");
              weblogBuffer.append(ss);
              weblogBuffer.append('\n');
          }
      }

       // Only the activity log's parent is ensured; the web log sits in the same directory.
       FileUtils.ensureParentDirectory(activityLogPath);

       FileUtils.createFileIfMissing(activityLogPath);

       if(!FileUtils.writeStringToFile(activityLogPath,logBuffer.toString(),false))
       {
           LoggerHolder.getLogger().getLogger().error("Creating log failed");
       }

       FileUtils.createFileIfMissing(webLogPath);

       if(!FileUtils.writeStringToFile(webLogPath,weblogBuffer.toString(),false))
       {
           LoggerHolder.getLogger().getLogger().error("Creating web log failed");
       }

       StringBuffer emailStr = new StringBuffer();
       String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
       String email = "";

       // Without a user id the method logs and returns before sending anything.
       if(uid == null || (uid != null && uid.length() <= 0))
       {
           LoggerHolder.getLogger().getLogger().error("reportLog UID is not set ");
           return;
       }

       //get email address
       String userjson = ObjectHandler.getObjectById(uid);
       // If the stored object isn't JSON or lacks an email, email stays empty and the report is
       // still sent.
       try{
           JSONObject userobj = new JSONObject(userjson);
           email = userobj.getString("email");
       }
       catch (Exception ex)
       {
           LoggerHolder.getLogger().getLogger().error("\n reportLog userjson wrong " + ex.getMessage());
       }

       emailStr.append("User ID: ").append(uid).append('\n');
       emailStr.append("Email : ").append(email).append('\n').append('\n');
       emailStr.append("Please provide the mobile number that can be used to contact you if we need more information: ").append('\n');
       // The body field's default text is replaced by this user block before sending.
       body = emailStr.toString();


       String[] paths = new String[2];
       paths[0] = activityLogPath;
       paths[1] = webLogPath;

       String[] emailList = new String[1];
       emailList[0] = AppConfig.getInstance().getValue("report_issue_mail_id");

       AppUtils.sendGmail(emailList,subject,paths,body);
   }
}
