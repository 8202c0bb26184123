package app.core.shim;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.prinonor.ExecuteActivity;
import com.prinonor.MainActivity;
import com.prinonor.SpamAccessibilityService;
import com.prinonor.SpamGuardianService;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs one of several deferred jobs picked by type. Each type expects a matching target class, and
 * a mismatched pair throws ClassCastException. Type 4 has no case, so it falls to default, which
 * treats target as a SpamGuardianService.
 */
public final class BackgroundTask implements Runnable {
   public final int type;
   public final Object target;

   public BackgroundTask(final int type, final Object target) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.type) {
      case 0:
         ((Activity)this.target).invalidateOptionsMenu();
         return;
      case 1:
         PendingCallback.dispatch((PendingCallback)this.target);
         return;
      case 2:
         ((androidx.activity.b)this.target).b();
         return;
      // Recreates the activity unless it is finishing. Below API 28 it first tries a hooked
      // relaunch, and any failure drops to the plain recreate at the end.
      case 3: {
         Activity activity = (Activity)this.target;
         if(!activity.isFinishing()) {
            int sdk = Build.VERSION.SDK_INT;
            if(sdk >= Build.VERSION_CODES.P) {
               // Reading this static field forces RecreateReflection's static initialiser to run.
               Class threadClass = RecreateReflection.activityThreadClass;
               activity.recreate();
            } else {
               boolean relaunchApi = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
               Method relaunchMethod = RecreateReflection.requestRelaunchMethod;
               // On API 26 and 27 the reflected relaunch method must exist. Every level below 28
               // also needs at least one of the two stop methods, otherwise a plain recreate is
               // used.
               if((!relaunchApi || relaunchMethod != null) && (RecreateReflection.performStopMethod != null || RecreateReflection.performStopFallbackMethod != null)) {
                  Object token = null;
                  Object mainThread = null;
                  Application application = null;
                  ActivityLifecycleCallback callbacks = null;
                  boolean prepared = false;
                  try {
                     token = RecreateReflection.tokenField.get(activity);
                     if(token != null) {
                        mainThread = RecreateReflection.mainThreadField.get(activity);
                        if(mainThread != null) {
                           application = activity.getApplication();
                           callbacks = new ActivityLifecycleCallback(activity);
                           application.registerActivityLifecycleCallbacks(callbacks);
                           prepared = true;
                        }
                     }
                  } catch (Throwable e) {
                     // reflection unavailable; falls back to a plain recreate below
                  }

                  // prepared is true only when the token and main thread were both non-null and
                  // the callbacks were registered.
                  if(prepared) {
                     Handler handler = RecreateReflection.mainHandler;
                     try {
                        // Queued before the relaunch, so it runs on the main handler after this
                        // job returns.
                        handler.post(new PostAction(callbacks, token, 1));
                        try {
                           if(sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1) {
                              activity.recreate();
                           } else {
                              // The reflected relaunch takes nine arguments: the token, two nulls,
                              // int 0, false, two nulls, false, false.
                              relaunchMethod.invoke(mainThread, token, null, null, 0, false, null, null, false, false);
                           }
                        } finally {
                           // In finally so the second action, which gets the application and
                           // callbacks, is queued even when recreate or invoke throws.
                           handler.post(new PostAction(application, callbacks, 2));
                        }
                        // Skips the fallback recreate. An exception from post or the relaunch
                        // lands in the catch and then reaches that fallback.
                        return;
                     } catch (Throwable e) {
                        // relaunch failed; falls back to a plain recreate below
                     }
                  }
               }

               activity.recreate();
            }
         }

         return;
      }
      case 5: {
         // Clears posted first so a later settle can be scheduled again.
         SheetSettleTracker tracker = (SheetSettleTracker)this.target;
         tracker.posted = false;
         SideSheetBehavior behavior = (SideSheetBehavior)tracker.behavior;
         DragHelper dragHelper = behavior.i;
         if(dragHelper != null && dragHelper.continueSettling()) {
            tracker.settleTo(tracker.targetState);
         } else if(behavior.h == 2) {
            behavior.r(tracker.targetState);
         }

         return;
      }
      case 6:
         ((StateUpdater)this.target).update(true);
         return;
      case 7: {
         DropdownController controller = (DropdownController)this.target;
         // The end icon's checked state and the dirty flag both follow whether the popup is
         // showing.
         boolean popupShowing = controller.autoCompleteTextView.isPopupShowing();
         controller.setEndIconChecked(popupShowing);
         controller.dropdownPopupDirty = popupShowing;
         return;
      }
      case 8:
         ((ExecuteActivity)this.target).finish();
         return;
      case 9: {
         // One tick of the purge state machine. tickCount grows on every tick, and after 300
         // ticks the state is reset.
         SpamAccessibilityService service = (SpamAccessibilityService)this.target;
         if(++service.tickCount > 300) {
            service.resetState(null);
         } else if(!SpamAccessibilityService.queued) {
            service.scheduleDelayed(3000L);
         } else {
            boolean pipActive = false;
            try {
               List<AccessibilityWindowInfo> windows = service.getWindows();
               if(windows != null) {
                  int screenWidth = service.getScreenWidth();
                  int heightPixels = service.getResources().getDisplayMetrics().heightPixels;
                  for(AccessibilityWindowInfo info : windows) {
                     if(info == null) {
                        continue;
                     }

                     // A failure here is ignored for this window only, and the size test still
                     // runs.
                     try {
                        if(info.isInPictureInPictureMode()) {
                           pipActive = true;
                           break;
                        }
                     } catch (Throwable e) {
                        // window state unavailable; fall back to the size check
                     }

                     Rect bounds = new Rect();
                     info.getBoundsInScreen(bounds);
                     // a small application window is treated as a floating video
                     if(bounds.width() > 0 && bounds.width() < screenWidth * 0.75F && bounds.height() > 0 && bounds.height() < heightPixels * 0.75F && info.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                        pipActive = true;
                        break;
                     }
                  }
               }
            } catch (Throwable e) {
               // Any failure while listing windows is logged and treated as no picture-in-picture.
               Log.e("PrinoNor_Ghost", "isPipActive failed", e);
            }

            if(pipActive) {
               // pipTicks counts consecutive picture-in-picture ticks, so the notice is sent on
               // the first tick only.
               if(++service.pipTicks == 1) {
                  Log.w("PrinoNor_Ghost", "Picture-in-picture active - holding purge until it closes.");
                  int pendingCount;
                  if(SpamAccessibilityService.pendingNumbers == null) {
                     pendingCount = 0;
                  } else {
                     pendingCount = SpamAccessibilityService.pendingNumbers.size();
                  }

                  // The target in progress counts too, and the result is at least 1. Example: 2
                  // pending plus a current target gives 3.
                  int count = Math.max(1, service.targetNumber != null ? pendingCount + 1 : pendingCount);
                  String sender = SpamGuardianService.pendingSender;

                  try {
                     String noun;
                     if(count == 1) {
                        noun = "message";
                     } else {
                        noun = "messages";
                     }

                     NotificationBuilder builder = new NotificationBuilder(service);
                     builder.notification.icon = android.R.drawable.ic_dialog_info;
                     builder.title = NotificationBuilder.limitText("Spam queued");
                     builder.text = NotificationBuilder.limitText(count + " spam " + noun + " will be removed when your video window closes.");
                     BigTextStyle style = new BigTextStyle();
                     style.bigText = NotificationBuilder.limitText("A picture-in-picture video is holding the screen. PrinoNor needs Google Messages in front to remove the spam thread, so " + count + " " + noun + " are queued and will be deleted automatically once the video window is closed.");
                     builder.setStyle(style);
                     builder.priority = Notification.PRIORITY_DEFAULT;
                     builder.addFlag(Notification.FLAG_AUTO_CANCEL);
                     builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
                     builder.contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                     (new NotificationPoster(service)).post(424242, builder.build());
                     Log.w("PrinoNor_Service", "Notified user: " + count + " spam queued behind PiP");
                  } catch (SecurityException e) {
                     Log.e("PrinoNor_Service", "PiP deferral notification blocked", e);
                  }
               }

               // Ticks are 1500 ms apart: 40 ticks give exactly 60000 ms, so the abort happens on
               // the 41st tick.
               if(service.pipTicks * 1500L > 60000L) {
                  Log.w("PrinoNor_Ghost", "PiP still up after 60s - abandoning this purge, targets stay queued.");
                  ArrayDeque<String> pending = SpamAccessibilityService.pendingNumbers;
                  String current = service.targetNumber;
                  // Builds the set under the BlockList lock. Numbers are normalised, empties
                  // dropped, and duplicates removed, keeping this order: current target, then
                  // pending, then previously saved.
                  synchronized(BlockList.class) {
                     LinkedHashSet<String> targets = new LinkedHashSet<>();
                     String normalized = SpamAccessibilityService.normalizeNumber(current);
                     if(!normalized.isEmpty()) {
                        targets.add(normalized);
                     }

                     if(pending != null) {
                        for(String queuedNumber : pending) {
                           String queuedNormalized = SpamAccessibilityService.normalizeNumber(queuedNumber);
                           if(!queuedNormalized.isEmpty()) {
                              targets.add(queuedNormalized);
                           }
                        }
                     }

                     targets.addAll(BlockList.loadQueuedTargets(service));
                     BlockList.saveQueuedTargets(service, targets);
                     Log.w("PrinoNor_Queue", "Re-queued " + targets.size() + " target(s) after abort.");
                  }

                  service.resetState(null);
                  return;
               }

               service.scheduleDelayed(1500L);
               return;
            }

            // Resetting here lets the next picture-in-picture episode notify again.
            service.pipTicks = 0;
            AccessibilityNodeInfo root = service.getRootInActiveWindow();
            if(root == null) {
               service.scheduleDelayed(1200L);
               return;
            }

            CharSequence packageName = root.getPackageName();
            // A null package is compared as an empty string, so it just waits.
            if(!"com.google.android.apps.messaging".equals(packageName == null ? "" : packageName.toString())) {
               service.scheduleDelayed(1200L);
               return;
            }

            // Phase 0 finds and swipes the next target, phase 1 checks that its row has
            // gone.
            switch(service.phase) {
            case 0: {
               String previousTarget = service.targetNumber;
               service.targetNumber = SpamAccessibilityService.pendingNumbers.poll();
               // An empty queue ends the run.
               if(service.targetNumber == null) {
                  service.resetState("Ghost Hand complete.");
                  return;
               }

               // A target put back for its one re-swipe keeps its retry count, and one put back
               // after a scroll keeps its stage.
               if(!service.targetNumber.equals(previousTarget)) {
                  service.retryCount = 0;
                  service.stage = 1;
               } else {
                  service.stage = Math.max(1, service.stage);
               }
               AccessibilityNodeInfo currentRoot = service.getRootInActiveWindow();
               if(currentRoot == null) {
                  // Before its third scroll, a non-null target is pushed back to the front and
                  // retried in 900 ms.
                  if(service.stage < 3 && service.targetNumber != null) {
                     if(SpamAccessibilityService.pendingNumbers == null) {
                        SpamAccessibilityService.pendingNumbers = new ArrayDeque<>();
                     }

                     SpamAccessibilityService.pendingNumbers.addFirst(service.targetNumber);
                     service.targetNumber = null;
                     service.phase = 0;
                     service.scheduleDelayed(900L);
                  } else {
                     Log.w("PrinoNor_Ghost", "Skipping target " + service.targetNumber + " after failures.");
                     service.restartScan();
                  }
               } else {
                  AccessibilityNodeInfo row = service.findRowForNumber(currentRoot, false);
                  if(row == null) {
                     int stage = service.stage;
                     // Scrolls at most up to stage 3, then restarts the scan.
                     if(stage <= 3 && SpamAccessibilityService.scrollConversation(currentRoot, stage)) {
                        // The target goes back to the front, to be looked for at the next stage.
                        SpamAccessibilityService.pendingNumbers.addFirst(service.targetNumber);
                        service.stage = stage + 1;
                        service.scheduleDelayed(700L);
                     } else {
                        service.restartScan();
                     }
                  } else {
                     Rect bounds = new Rect();
                     row.getBoundsInScreen(bounds);
                     int screenHeight = service.getResources().getDisplayMetrics().heightPixels;
                     // Swipes only when the row's centre is within the screen height, otherwise
                     // scrolls.
                     if(bounds.centerY() >= 0 && bounds.centerY() <= screenHeight) {
                        int centerY = bounds.centerY();
                        // Example: a row spanning 0 to 1080 swipes from 1040 to 80. Start is
                        // capped at 1150 and end is at least 80.
                        int startX = Math.min(1150, bounds.right - 40);
                        int endX = Math.max(80, bounds.left + 60);
                        Log.w("PrinoNor_Ghost", "Swiping row left: y=" + centerY + " from " + startX + " to " + endX);
                        Path path = new Path();
                        path.moveTo(startX, centerY);
                        path.lineTo(endX, centerY);
                        GestureDescription.Builder gesture = new GestureDescription.Builder();
                        // The stroke begins 20 ms after dispatch and lasts 700 ms, well inside the
                        // 1800 ms wait below.
                        gesture.addStroke(new GestureDescription.StrokeDescription(path, 20L, 700L));
                        boolean dispatched = service.dispatchGesture(gesture.build(), new SwipeResultCallback(centerY), null);
                        Log.w("PrinoNor_Ghost", "swipe dispatchGesture=" + dispatched);
                        service.phase = 1;
                        service.checkTicks = 0;
                        service.scheduleDelayed(1800L);
                     } else {
                        Log.w("PrinoNor_Ghost", "Target row bounds off-screen (" + bounds + ") - scrolling instead of swiping.");
                        int stage = service.stage;
                        if(stage <= 3 && SpamAccessibilityService.scrollConversation(currentRoot, stage)) {
                           SpamAccessibilityService.pendingNumbers.addFirst(service.targetNumber);
                           service.stage = stage + 1;
                           service.scheduleDelayed(700L);
                        } else {
                           service.restartScan();
                        }
                     }
                  }
               }
               break;
            }
            case 1: {
               AccessibilityNodeInfo currentRoot = service.getRootInActiveWindow();
               // The thread counts as gone when there is no window, a different app is in front,
               // or the row is not found.
               if(currentRoot == null || !"com.google.android.apps.messaging".equals(String.valueOf(currentRoot.getPackageName())) || service.findRowForNumber(currentRoot, true) == null) {
                  Log.w("PrinoNor_Ghost", "Archived " + service.targetNumber + " - thread is no longer in the list.");
                  service.phase = 0;
                  service.scheduleDelayed(800L);
               } else if(++service.checkTicks <= 12) {
                  service.scheduleDelayed(800L);
               } else if(service.retryCount < 1) {
                  ++service.retryCount;
                  Log.w("PrinoNor_Ghost", "Thread still present for " + service.targetNumber + " - re-swiping once (retry " + service.retryCount + ").");
                  SpamAccessibilityService.pendingNumbers.addFirst(service.targetNumber);
                  service.stage = 0;
                  service.checkTicks = 0;
                  service.phase = 0;
                  service.scheduleDelayed(900L);
               } else {
                  Log.w("PrinoNor_Ghost", "Thread still present for " + service.targetNumber + " after retry - skipping.");
                  service.restartScan();
               }
               break;
            }
            default:
               service.scheduleDelayed(1000L);
            }
         }

         return;
      }
      default: {
         SpamGuardianService guardian = (SpamGuardianService)this.target;
         // Cleared first, so the guard is lowered even if both queries fail.
         guardian.active = false;

         Cursor smsCursor = null;
         try {
            // Only the five newest inbox rows are read on each pass, so a burst larger than that
            // can be missed.
            smsCursor = guardian.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, "date DESC LIMIT 5");
            if(smsCursor != null) {
               while(smsCursor.moveToNext()) {
                  int idIndex = smsCursor.getColumnIndex("_id");
                  long id;
                  if(idIndex != -1) {
                     id = smsCursor.getLong(idIndex);
                  } else {
                     // A missing _id column maps every row to 0, so only the first such row is
                     // ever handled.
                     id = 0L;
                  }

                  if(guardian.seenSmsIds.contains(id)) {
                     continue;
                  }

                  guardian.seenSmsIds.add(id);
                  int addressIndex = smsCursor.getColumnIndex("address");
                  int bodyIndex = smsCursor.getColumnIndex("body");
                  // A missing address is passed as null and a missing body as an empty string.
                  guardian.handleIncoming(addressIndex != -1 ? smsCursor.getString(addressIndex) : null, bodyIndex != -1 ? smsCursor.getString(bodyIndex) : "");
               }
            }
         } catch (Exception e) {
            // SMS failures are logged, and the MMS pass still runs.
            Log.e("PrinoNor_Service", "SMS watch failed", e);
         } finally {
            if(smsCursor != null) {
               smsCursor.close();
            }
         }

         Cursor mmsCursor = null;
         try {
            mmsCursor = guardian.getContentResolver().query(Uri.parse("content://mms/inbox"), null, null, null, "date DESC LIMIT 5");
            // No MMS cursor ends the pass. The finally block still runs and has nothing to close.
            if(mmsCursor == null) {
               return;
            }

            while(mmsCursor.moveToNext()) {
               int idIndex = mmsCursor.getColumnIndex("_id");
               long id;
               if(idIndex != -1) {
                  id = mmsCursor.getLong(idIndex);
               } else {
                  id = 0L;
               }

               if(guardian.seenMmsIds.contains(id)) {
                  continue;
               }

               guardian.seenMmsIds.add(id);
               guardian.handleIncoming(MainActivity.getMmsSenderAddress(guardian, id), MainActivity.getMmsTextBody(guardian, id));
            }
         } catch (Exception e) {
            Log.e("PrinoNor_Service", "MMS watch failed", e);
         } finally {
            if(mmsCursor != null) {
               mmsCursor.close();
            }
         }

         return;
      }
      }
   }
}
