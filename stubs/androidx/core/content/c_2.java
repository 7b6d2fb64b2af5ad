// Stand-in for androidx.core.content.ContextCompat under its minified name c_2: the same static
// checkSelfPermission, inherited from ContextCompat.
package androidx.core.content;

public class c_2 extends ContextCompat {
}
