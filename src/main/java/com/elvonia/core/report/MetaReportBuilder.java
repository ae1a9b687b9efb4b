/*
 * Writes a tab-separated report of the content hierarchy to meta.csv in the download directory.
 * generateReport walks groups, their categories, each category's courses limited to the current
 * group, each course's chapters with their resources and support docs, and each course's books and
 * quizzes; appendRow writes one row from whichever title fields are current. Because rows read
 * shared state, each loop clears the titles of deeper levels before descending, so a row never
 * carries a title from a sibling. The writer is opened when an instance is built and closed at the
 * end of generateReport, so one instance yields one report. The object type names, used as column
 * headers and lookup keys, come from AppConfig's client-constants.
 */
package com.elvonia.core.report;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

public class MetaReportBuilder {
    private static String logTag = "MetaReport";

    /**
     * Object type names are static, so every instance shares the values the last constructor read;
     * they stay empty strings when the config has no client-constants.
     */
    private static String categoryObject = "";
    private static String courseObject = "";
    private static String chapterObject = "";
    private static String resourceObject = "";
    private static String bookObject = "";
    private static String supportDocsObject = "";
    private static String quizObject = "";

    /**
     * Current title at each level; appendRow turns them into one row, so they must be set or
     * cleared before each call.
     */
    String groupTitle = "";
    String categoryTitle = "";
    String courseTitle = "";
    String chapterTitle = "";
    String resourceTitle = "";
    String supportDocTitle = "";
    String bookTitle = "";
    String quizTitle = "";

    String columnSeparator = "\t";
    String rowSeparator = "\n";
    StringBuffer rowBuffer = new StringBuffer();

    { new File(Constants.StoragePaths.getDownloadDirectory()).mkdirs(); }

    /**
     * Initializers run in textual order, so the block above creates the download directory before
     * this opens meta.csv.
     */
    LogFileWriter csvWriter = new LogFileWriter( Constants.StoragePaths.getDownloadDirectory() + "/meta.csv");

    String header = "";

    public MetaReportBuilder()
    {
        AppConfig config = AppConfig.getInstance();
        if(config.getJsonObject("client-constants") != null)
        {
            JSONObject constants = config.getJsonObject("client-constants");
            // getString throws on the first missing key, so that type and every later one keep
            // their previous values.
            try{
                categoryObject = constants.getString("OBJECT_CATEGORY");
                courseObject = constants.getString("OBJECT_COURSE");
                chapterObject = constants.getString("OBJECT_CHAPTER");
                resourceObject = constants.getString("OBJECT_RESOURCE");
                bookObject = constants.getString("OBJECT_BOOK");
                supportDocsObject = constants.getString("OBJECT_SUPPORT_DOCS");
                quizObject = constants.getString("OBJECT_QUIZ");


            }
            catch (Exception ex)
            {
                LoggerHolder.getLogger().getLogger().error(logTag + " " + ex.getMessage());
            }
        }
    }

    public void generateReport()
    {
        try {
            // Header columns follow the same order appendRow writes.
            header = "Group" + columnSeparator + categoryObject + columnSeparator + courseObject + columnSeparator + chapterObject + columnSeparator + resourceObject+ columnSeparator + supportDocsObject + columnSeparator + bookObject + columnSeparator + quizObject;

            csvWriter.writeLine(header);
            //objectList objtype group

            String objstr = ObjectHandler.getObjectsOfType("group");

            // A null result or the literal {[]} returns with only the header written; the finally
            // block still closes the writer.
            if(objstr == null || objstr.equals("{[]}"))
            {
                return;
            }

            // An empty string skips the walk too, leaving only the header.
            if(objstr.length() > 0) {

                JSONObject objJson = new JSONObject(objstr);
                JSONArray jArray = objJson.getJSONArray("group");

                for (int i = 0 ; i < jArray.length() ; i++)
                {
                    JSONObject obj = jArray.getJSONObject(i);

                    //create row
                    String categoriesstr = ObjectHandler.getRelatedObjects("group",obj.getString("nid"),categoryObject);
                    // A group with no categories is skipped without a row.
                    if(categoriesstr == null || categoriesstr.equals("{\"category\":[]}"))
                    {
                        continue;
                    }

                    groupTitle = obj.getString("title");

                    //parse group
                    JSONObject catJson = new JSONObject(categoriesstr);
                    JSONArray categoryArray = catJson.getJSONArray(categoryObject);
                    // Each category starts with every deeper title empty, so its rows can't
                    // inherit titles from the previous category.
                    for (int j = 0 ; j < categoryArray.length() ; j++)
                    {
                        //FOR CATEGORY
                        courseTitle = "";
                        chapterTitle = "";
                        resourceTitle = "";
                        supportDocTitle = "";
                        bookTitle = "";
                        quizTitle = "";

                        JSONObject catobj = categoryArray.getJSONObject(j);
                        categoryTitle = catobj.getString("title");

                        // The filter limits courses to those also related to the current group;
                        // with nid 12 and course type course it reads
                        // [{'object_type':'group','object_id':12,'relation_object_type':'course'}],
                        // with the nid unquoted, which org.json parses leniently despite the
                        // single quotes.
                        String str = "[{'object_type':'group','object_id':" + obj.getString("nid") + ",'relation_object_type': '" + courseObject + "'}]";
                        JSONArray filterjArray = new JSONArray(str);

                        //put for course

                        String coursesstr = ObjectHandler.getRelatedObjectsFilter(categoryObject,catobj.getString("nid"),courseObject,filterjArray);

                        // A category with no courses still gets one row holding only its group and
                        // category.
                        if(coursesstr == null || coursesstr.equals("{\"" + courseObject + "\":[]}"))
                        {
                            //no courses
                            appendRow();
                            continue;
                        }

                        //parse course
                        JSONObject courseObj = new JSONObject(coursesstr);

                        JSONArray coursejArray = courseObj.getJSONArray(courseObject);
                        for(int k = 0 ; k < coursejArray.length() ; k++)
                        {
                            chapterTitle = "";
                            quizTitle = "";
                            JSONObject courseowb = coursejArray.getJSONObject(k);
                            courseTitle = courseowb.getString("title");

                            String chaptersstr = ObjectHandler.getRelatedObjects(courseObject,courseowb.getString("nid"),chapterObject);

                            // A course without chapters gets a row ending at the course; the empty
                            // array substituted below lets parsing go on with no chapters, so
                            // books and quizzes are still read.
                            if(chaptersstr == null || chaptersstr.equals("{\"" + chapterObject + "\":[]}"))
                            {
                                //no chapters
                                appendRow();
                                chaptersstr = "{\"" + chapterObject + "\":[]}";
                            }

                            //parse chapter
                            JSONObject chaptersObj = new JSONObject(chaptersstr);

                            JSONArray chapterfjArray = chaptersObj.getJSONArray(chapterObject);
                            // Each chapter clears its own and deeper titles, along with book and
                            // quiz, so rows under it show only group through chapter.
                            for(int l = 0 ; l < chapterfjArray.length() ; l++)
                            {
                                chapterTitle = "";
                                resourceTitle = "";
                                supportDocTitle = "";
                                bookTitle = "";
                                quizTitle = "";

                                JSONObject chapterobj = chapterfjArray.getJSONObject(l);
                                chapterTitle = chapterobj.getString("title");

                                //Resources

                                String resourcestr = ObjectHandler.getRelatedObjects(chapterObject,chapterobj.getString("nid"),resourceObject);
                                // Same pattern one level down: a chapter with no resources gets a
                                // row ending at the chapter.
                                if(resourcestr == null || resourcestr.equals("{\"" + resourceObject + "\":[]}"))
                                {
                                    //no res
                                    appendRow();
                                    resourcestr = "{\"" + resourceObject + "\":[]}";
                                }

                                //parse resources

                                JSONObject resObj = new JSONObject(resourcestr);

                                JSONArray resjArray = resObj.getJSONArray(resourceObject);
                                for(int m = 0 ; m < resjArray.length() ; m++)
                                {
                                    JSONObject resobj = resjArray.getJSONObject(m);
                                    // Resource cells show the title with the nid in brackets, e.g.
                                    // Intro(42).
                                    resourceTitle = resobj.getString("title") + "(" + resobj.getString("nid") + ")";

                                    appendRow();

                                }

                                // Cleared so support doc rows don't repeat the last resource.
                                resourceTitle = "";

                                //CHAPTER SUPPORT DOCS
                                String supportdocstr = ObjectHandler.getRelatedObjects(chapterObject,chapterobj.getString("nid"),supportDocsObject);
                                // The empty check uses the literal key supportdocs; continue moves
                                // on to the next chapter.
                                if(supportdocstr == null || supportdocstr.equals("{\"supportdocs\":[]}"))
                                {
                                    //no suportdocs
                                    continue;
                                }

                                JSONObject SupportdocsObj = new JSONObject(supportdocstr);

                                JSONArray SupjArray = SupportdocsObj.getJSONArray(supportDocsObject);

                                for(int p = 0 ; p < SupjArray.length() ; p++)
                                {
                                    JSONObject SDObj = SupjArray.getJSONObject(p);
                                    supportDocTitle = SDObj.getString("title") + "(" + SDObj.getString("nid") + ")";
                                    appendRow();
                                }

                            }

                            //Books
                            supportDocTitle = "";
                            // With the line above, this leaves only group, category and course set
                            // for the book and quiz rows.
                            chapterTitle = "";

                            String booksstr = ObjectHandler.getRelatedObjects(courseObject,courseowb.getString("nid"),bookObject);
                            // Books add rows only when some exist; no row is written for a course
                            // without books.
                            if(booksstr != null && !booksstr.equals("{\"book\":[]}"))
                            {
                                JSONObject booksObj = new JSONObject(booksstr);

                                JSONArray bookjArray = booksObj.getJSONArray(bookObject);

                                for(int b = 0 ; b < bookjArray.length() ; b++)
                                {
                                    JSONObject bookobj = bookjArray.getJSONObject(b);
                                    bookTitle = bookobj.getString("title") + "(" + bookobj.getString("nid") + ")";
                                    appendRow();
                                }
                            }

                            // Cleared so quiz rows don't carry the last book title.
                            bookTitle = "";

                            //QUIZ
                            String quizzesstr = ObjectHandler.getRelatedObjects(courseObject,courseowb.getString("nid"),quizObject);
                            // continue here moves to the next course.
                            if(quizzesstr == null || quizzesstr.equals("{\"" + quizObject + "\":[]}"))
                            {
                                //no quiz
                                continue;
                            }

                            JSONObject quizesObj = new JSONObject(quizzesstr);

                            JSONArray quizjArray = quizesObj.getJSONArray(quizObject);

                            for(int b = 0 ; b < quizjArray.length() ; b++)
                            {
                                JSONObject quizobj = quizjArray.getJSONObject(b);
                                quizTitle = quizobj.getString("title") + "(" + quizobj.getString("nid") + ")";
                                appendRow();
                            }
                        }
                    }


                }

            }


    }
    catch (Exception e)
    {
        // Any JSON error, such as a missing title or nid, ends the whole walk; rows already
        // written stay in the file.
        System.out.println(e.getMessage());
    }
    finally {
        // Closing here means a second generateReport call on the same instance writes nothing.
        csvWriter.close();
    }
    }

    /**
     * Joins the eight current titles with tabs in header order and ends the row with a newline;
     * writeEntry adds another, so rows are separated by an empty line.
     */
    public void appendRow()
    {
        rowBuffer.append(groupTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(categoryTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(courseTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(chapterTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(resourceTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(supportDocTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(bookTitle);
        rowBuffer.append(columnSeparator);
        rowBuffer.append(quizTitle);
        rowBuffer.append(rowSeparator);

        csvWriter.writeEntry(rowBuffer.toString());

        //clear the buffer
        rowBuffer.delete(0,rowBuffer.length());
    }
}
