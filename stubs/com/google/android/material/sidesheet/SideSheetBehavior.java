// Stand-in for material's SideSheetBehavior, holding only its obfuscated members called here:
// i (the drag helper), h (the state) and r(int) (set the state).
package com.google.android.material.sidesheet;

import app.core.shim.DragHelper;

public class SideSheetBehavior {
    public DragHelper i;
    public int h;

    public void r(int state) {
        h = state;
    }
}
