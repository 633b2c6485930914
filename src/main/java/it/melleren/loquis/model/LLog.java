/*
 * Holds a session log string that starts with a header and the device model; getLog returns it,
 * and checkLogLen caps its size.
 */
package it.melleren.loquis.model;

import android.os.Build;

public class LLog {
   static String logData = "SESSION LOG"+"\n"+Build.MODEL+"\n";
   static int counter = 0;

   public static String getLog() {
        return logData;
   }

   static void checkLogLen() {
      // Keeps the newest 30720 characters, so a 31000-character log loses its first 280.
      if (logData.length() > 30720) {
         logData = logData.substring(logData.length() - 30720);
      }
   }


    public static void log(Object obj) {
    }

}
