package com.elvonia.core.report;

import java.io.FileWriter;

/**
 * writer is static, so all instances share one writer. A new instance replaces the writer of
 * earlier ones, and close() on any instance closes the latest file opened.
 */
public class LogFileWriter {
    private static FileWriter writer;

    public LogFileWriter(String filePath)
    {
        try {
            // FileWriter truncates an existing file. If opening fails, the error is printed,
            // writer is set to null, and later writes only print an error message.
            writer = new FileWriter(filePath) ;

        }
        catch (Exception ex)
        {
            writer = null;
            System.out.println(ex.getMessage());
        }
    }

    public void close()
    {
        try{
            writer.close();
        }catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void writeLine(String line)
    {
        try {
            writer.append(line);
            writer.append('\n');
            // Flushing after every line keeps written rows on disk even if close() is never
            // reached.
            writer.flush();
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }

    public void writeEntry(String entry)
    {
        try {
            writer.append(entry);

                writer.append('\n');

            writer.flush();
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
    }

}
