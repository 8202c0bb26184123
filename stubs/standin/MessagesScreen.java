/*
 * Stand-in for Google Messages' conversation list as the accessibility service sees it: a window
 * tree (a scrollable list of clickable rows, one per conversation, each titled with its number)
 * handed to the service through Robolectric's ShadowAccessibilityService. react() plays the app's
 * part: a left swipe across a row archives it, unless the row is set to stay.
 */
package standin;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.shadows.ShadowAccessibilityService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class MessagesScreen {
    public static final String PACKAGE = "com.google.android.apps.messaging";
    public static final int ROW_HEIGHT = 60;
    public static final int LIST_TOP = 100;

    public final List<String> rows = new ArrayList<>();
    public final Set<String> staying = new HashSet<>();
    public final ShadowAccessibilityService shadow;
    public final int width;
    public final int height;
    public int scrolls;
    public int gesturesSeen;

    public MessagesScreen(AccessibilityService service, String... titles) {
        shadow = shadowOf(service);
        width = service.getResources().getDisplayMetrics().widthPixels;
        height = service.getResources().getDisplayMetrics().heightPixels;
        for (String title : titles) rows.add(title);
        show();
    }

    public static AccessibilityNodeInfo node(String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(PACKAGE);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        return node;
    }

    /** Hands the current list to the service as its active window. */
    public void show() {
        AccessibilityNodeInfo root = node(null, new Rect(0, 0, width, height));
        AccessibilityNodeInfo list = node(null, new Rect(0, LIST_TOP, width, height));
        list.setScrollable(true);
        shadowOf(list).setOnPerformActionListener((action, arguments) -> {
            scrolls++;
            return true;
        });
        shadowOf(root).addChild(list);
        for (int i = 0; i < rows.size(); i++) {
            int top = LIST_TOP + i * ROW_HEIGHT;
            AccessibilityNodeInfo row = node(null, new Rect(0, top, width, top + ROW_HEIGHT));
            row.setClickable(true);
            shadowOf(row).addChild(node(rows.get(i), new Rect(width / 5, top, width, top + ROW_HEIGHT / 2)));
            shadowOf(list).addChild(row);
        }
        shadow.setRootInActiveWindow(root);
    }

    /** Archives the rows that new left swipes crossed. */
    public void react() {
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadow.getGesturesDispatched();
        for (; gesturesSeen < gestures.size(); gesturesSeen++) {
            GestureDescription gesture = gestures.get(gesturesSeen).description();
            RectF swipe = new RectF();
            gesture.getStroke(0).getPath().computeBounds(swipe, true);
            int index = ((int) swipe.centerY() - LIST_TOP) / ROW_HEIGHT;
            if (index >= 0 && index < rows.size() && !staying.contains(rows.get(index))) rows.remove(index);
        }
        show();
    }
}
