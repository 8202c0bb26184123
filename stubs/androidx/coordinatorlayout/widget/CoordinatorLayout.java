// Stand-in for androidx's CoordinatorLayout, holding only its obfuscated members called here:
// r (the app's hierarchy listener) and p(int) (a dependent-views pass of the given kind).
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

public class CoordinatorLayout extends ViewGroup {
    public ViewGroup.OnHierarchyChangeListener r;

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public void p(int kind) {
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
