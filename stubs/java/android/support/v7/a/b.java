// Stand-in for the obfuscated support activity with an action bar; the framework theme
// gives the action bar.
package android.support.v7.a;

public class b extends android.support.v4.app.e {
}
