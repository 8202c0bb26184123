// Stand-in for androidx.activity's obfuscated class `a` (an activity whose menu is invalidated).
package androidx.activity;

public class a extends android.app.Activity {
}
