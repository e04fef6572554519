package de.meldaza.personalcalendar.utils;

import android.annotation.TargetApi;
import android.os.Environment;
import android.text.format.DateFormat;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

@TargetApi(8)
public class Log {
    public static final boolean log = false;
    public static boolean fileLog = false;  //activate or deactivate logging to file
    /**
     * Set to false by the first IOException in writeToFile. After that writeLog skips the file for
     * good, even when the failure came from writing error.log.
     */
    private static boolean logFileOk = true;
    private static boolean firstEntry = false;
    
    
    public static String lastLog = "";
    
    private static String writeLog(String TAG, String msg)
    {
    	// Holds the plain line. When file logging runs, it is replaced by the timestamped line, or
    	// by "" if the write failed.
    	lastLog = TAG + ": " + msg + "\n";
    	if (logFileOk && fileLog) {
    	    File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + PersonalCalendarMain.PACKAGE_NAME + ".txt");
    	    lastLog = Log.writeToFile(f, TAG, msg);
    	}
        
        return lastLog;
    }
    
	public static String d(String TAG, String msg)
	{
		return writeLog(TAG, msg);
	}

	public static String i(String TAG, String msg)
	{
		return writeLog(TAG, msg);
	}

	public static String e(String TAG, String msg)
	{
        try {
	    	// error.log is written whether or not fileLog is on; any exception here is ignored.
	    	File f = new File(PersonalCalendarMain.DATA_DIR + "/error.log"); 
	    	Log.writeToFile(f, TAG, msg);
	        }catch(Exception e) {
	    }	
        
		return writeLog(TAG, "ERROR: " + msg);
	}

	public static String w(String TAG, String msg)
	{
		return writeLog(TAG, "WARNING: " + msg);
	}

	public static void resetErrorLog()
	{
    	try {
        	File f = new File(PersonalCalendarMain.DATA_DIR + "/error.log"); 
    		// 16 * 1024 = 16384 bytes. The size is checked only when this is called, so the file
    		// can grow past it in between.
    		if (f.length() > 16 * 1024) {  //reset log when larger than 16kb
    			f.delete();
    		}
        }catch(Exception e) {
    	}
	}

	public static String getStackTraceString(Exception e)
	{
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}
		
    /**Append a formatted string to a logfile.
     * String: DateTime(dd.MM-hh:mm:ss.SSS) Tag: Message
     * @param file File to write to.
     * @param tag
     * @param msg Text to log
     * @return The formatted string, or an empty string if the file could not be opened
     */
	public static String writeToFile(File file, String tag, String msg) {
    	OutputStream out = null;
    	String buffer = "";
    	try {
    		// Opens in append mode while firstEntry is false, which is the only value this class
    		// gives it.
    		out = new BufferedOutputStream(new FileOutputStream(file, !firstEntry));
    		firstEntry = false;
    		long ms = System.currentTimeMillis();
    		// "hh" is the 12-hour field, with no AM/PM marker. Milliseconds are zero-padded to
    		// three digits: 42 gives "042".
    		buffer = DateFormat.format("dd.MM-hh:mm:ss", ms) + "." +  
    					String.format("%03d", ms % 1000) + 
    					" " + tag + ": " + msg + "\n";
    		out.write(buffer.getBytes());
    	}
    	catch (IOException e) {
    		logFileOk = false;  //fatal error; make no more attempts to write to logfile
        	e.printStackTrace();
        }
    	finally {
    		// Closed in finally, so the stream is released even when the write throws.
    		if (out != null) {
    			try {
    				out.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    	
    	return buffer;
    }
}
