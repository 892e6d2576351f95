/*
 * Catches uncaught exceptions, adds device details to the stack trace, logs the report and, when
 * external storage is mounted, writes both the report and a logcat dump to the log folder. It then
 * passes the exception on to the handler that was the default when this object was built.
 */
package com.oblatix.sports.common;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.oblatix.sports.data.FileRepository;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * App version name, used in file names; when null or empty, the names carry no version part.
	 */
	private String fileSuffix = null;

	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashHandler(){
		fileSuffix = Util.getAppVersionName();
		// Must be read before this object is set as the default handler, or it would capture
		// itself and call itself forever.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private void saveLogcat(String fileName){
		// Turns a base path into a unique file name by appending "_", the current time and ".log".
		fileName += "_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + ".log" ;
				
		try {
			Util.dumpLogcat(fileName);
		} catch (IOException e) {
			Logger.error("OBLATIX/CrashHandler","Cannot write logcat to disk");
		}
	}
	
	private void saveCrashReport(String content, String fileName){
		fileName += "_" + DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()) + ".log" ;
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(fileName);
			OutputStreamWriter os = new OutputStreamWriter(fos);
			BufferedWriter bw = new BufferedWriter(os);
			bw.write(content);
			bw.newLine();
			bw.close();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}	

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		StackTraceElement stackTrace[] = ex.getStackTrace();
		// Three extra slots at the end carry model, OS release and build fingerprint as
		// pseudo-frames with line -1.
		StackTraceElement newtrace[] = new StackTraceElement[stackTrace.length+3];
		System.arraycopy(stackTrace, 0, newtrace, 0, stackTrace.length);
		newtrace[stackTrace.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
		newtrace[stackTrace.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
		newtrace[stackTrace.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
		// Writes the enlarged trace back into the exception, so both the printed report and the
		// next handler see the device details.
		ex.setStackTrace(newtrace);

		ex.printStackTrace(pw);
		String content = sw.toString();
		pw.close();

		Logger.error("OBLATIX/CrashHandler", content);

		String externalDir;
		// With no mounted storage nothing is written to disk, and the Logger call above only logs
		// when enabled.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			externalDir = FileRepository.logDirectory;
			if(null != fileSuffix && fileSuffix.length() > 0){
				saveCrashReport(content, externalDir + "/oblatix_crash_" + fileSuffix);
				saveLogcat(externalDir + "/oblatix_logcat_" + fileSuffix);
			}
			else{
				saveCrashReport(content, externalDir + "/oblatix_crash");
				saveLogcat(externalDir + "/oblatix_logcat");
			}
		}

		// Hands the exception on so the platform's usual crash handling still runs after the files
		// are saved.
		defaultHandler.uncaughtException(thread, ex);
	}
}
