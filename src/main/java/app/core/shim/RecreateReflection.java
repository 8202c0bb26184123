package app.core.shim;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The hidden platform members an activity relaunch below API 28 goes through; null where missing. */
public final class RecreateReflection {
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());
   public static Class activityThreadClass;
   public static Field tokenField;
   public static Field mainThreadField;
   public static Method performStopMethod;
   public static Method performStopFallbackMethod;
   public static Method requestRelaunchMethod;

   static {
      try {
         activityThreadClass = Class.forName("android.app.ActivityThread");
         tokenField = field(Activity.class, "mToken");
         mainThreadField = field(Activity.class, "mMainThread");
         performStopMethod = method("performStopActivity", android.os.IBinder.class, boolean.class, String.class);
         performStopFallbackMethod = method("performStopActivity", android.os.IBinder.class, boolean.class);
         requestRelaunchMethod = method("requestRelaunchActivity", android.os.IBinder.class, java.util.List.class,
                 java.util.List.class, int.class, boolean.class, android.content.res.Configuration.class,
                 android.content.res.Configuration.class, boolean.class, boolean.class);
      } catch (Throwable e) {
         // no ActivityThread: every member stays null
      }
   }

   public static Field field(Class owner, String name) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (Throwable e) {
         return null;
      }
   }

   public static Method method(String name, Class... parameters) {
      try {
         Method method = activityThreadClass.getDeclaredMethod(name, parameters);
         method.setAccessible(true);
         return method;
      } catch (Throwable e) {
         return null;
      }
   }
}
