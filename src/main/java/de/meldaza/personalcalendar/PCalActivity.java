package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.PCalError;

/**
 * Main Activity of the PCal that sets the {@link TopExceptionHandler}.
 */
public class PCalActivity extends Activity {

    /** The handler that was installed before any PCal handler, restored when ours is released. */
    private static Thread.UncaughtExceptionHandler originalHandler;

    /** The handler bound to this activity instance. */
    private TopExceptionHandler exceptionHandler;

    /**
     * Default create method calls the super method and sets the default exception handler.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // This replaces the handler for every thread in the process. Each new activity instance
       // installs a handler bound to itself.
       final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
       if (!(current instanceof TopExceptionHandler)) {
          originalHandler = current;
       }
       exceptionHandler = new TopExceptionHandler(this);
       Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    protected void onResume() {
       super.onResume();
       Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    protected void onDestroy() {
       if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
          Thread.setDefaultUncaughtExceptionHandler(originalHandler);
       }
       super.onDestroy();
    }

    /**
     * Inner class that handles errors by building a report and starting the error activity.
     */
    public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

       public TopExceptionHandler(Activity app) {
          Thread.getDefaultUncaughtExceptionHandler();
       }

       /**
        * The report is built in this order: exception and stack, the immediate cause, device
        * fields, then firmware fields.
        */
       public void uncaughtException(Thread t, Throwable e) {
          final StackTraceElement[] arr = e.getStackTrace();
          String report = e.toString()+"\n\n";
          report += "------------------------------------\nStack trace\n\n";
          for (int i=0; i<arr.length; i++) {
              report += "    "+arr[i].toString()+"\n";
          }
          report += "------------------------------------\n\n";

          // Append the cause, if any.
          Throwable cause = e.getCause();
          // Only one level of cause is added; deeper causes are not walked.
          if (cause != null) {
             report += "------------------------------------\nCause\n\n";
             report += cause.toString()+"\n\n";
             final StackTraceElement[] arr2 = cause.getStackTrace();
             for (int i=0; i<arr2.length; i++) {
                report += "    "+arr2[i].toString()+"\n";
             }
             report += "------------------------------------\n\n";
          }
          
          // Getting device information.
          report += "------------------------------------\nDevice\n\n";
          report += "Brand: " + android.os.Build.BRAND + "\n";
          report += "Device: " + android.os.Build.DEVICE + "\n";
          report += "Model: " + android.os.Build.MODEL + "\n";
          report += "Id: " + android.os.Build.ID + "\n";
          report += "Product: " + android.os.Build.PRODUCT + "\n";
          report += "------------------------------------\n\n";

          // Getting firmware information.
          report += "------------------------------------\nFirmware\n\n";
          // The legacy string form of the SDK level.
          report += "SDK: " + android.os.Build.VERSION.SDK + "\n";
          report += "Release: " + android.os.Build.VERSION.RELEASE + "\n";
          report += "Incremental: " + android.os.Build.VERSION.INCREMENTAL + "\n";
          report += "------------------------------------\n\n";
          Log.e("Report :",report);
          
          // Starting the error activity.
          Intent intent = new Intent(PCalActivity.this, PCalError.class);
          // The whole report travels to PCalError as the "Error" string extra.
          intent.putExtra("Error", report);
          // The error screen starts in a new task, and activities above it are cleared.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
             
          // The process ends right after the error activity is requested, so the failing thread
          // does not continue.
          System.exit(0); 
       } // uncaughtException(Thread, Throwable)
    } // TopExceptionHandler
}
