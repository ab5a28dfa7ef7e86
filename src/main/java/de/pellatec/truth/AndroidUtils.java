/*
 * Static helpers that look up the connectivity and location services through the application
 * context, build intents aimed at a component in this app, and check runtime permissions.
 */
package de.pellatec.truth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

public abstract class AndroidUtils {
   public static final ConnectivityManager getConnectivityManager(Context context) {
      Object result;
      try {
         // Any throwable from the lookup maps to null, so callers only ever see a manager or null.
         Object systemService = context.getApplicationContext().getSystemService("connectivity");
         result = systemService instanceof ConnectivityManager
                 ? (ConnectivityManager) systemService : null;
      } catch (Throwable e) {
         result = null;
      }

      return (ConnectivityManager) result;
   }

   /**
    * ComponentName takes its package from the application context, so the intent targets cls
    * inside this app's package, whatever context is passed.
    */
   public static final Intent createComponentIntent(Context context, String action, Class<?> cls) {
      return (new Intent(action)).setComponent(new ComponentName(context.getApplicationContext(), cls));
   }

   /**
    * A result of 0 from ContextCompat means the permission is granted, and any other result gives
    * false.
    */
   public static final boolean hasPermission(Context context, String permission) {
      return ContextCompat.checkSelfPermission(context, permission) == 0;
   }

   /**
    * This follows getConnectivityManager: a wrong service type or any throwable gives null, so
    * callers must check for null.
    */
   public static final LocationManager getLocationManager(Context context) {
      Object result;
      try {
         Object systemService = context.getApplicationContext().getSystemService("location");
         result = systemService instanceof LocationManager
                 ? (LocationManager) systemService : null;
      } catch (Throwable e) {
         result = null;
      }

      return (LocationManager) result;
   }
}
