// Stand-in for the obfuscated support-library name of FragmentActivity (the fragments' host).
package android.support.v4.app;

public class e extends FragmentActivity {
}
