// Stand-in for androidx.concurrent.futures.a_2, which is no concurrent-futures API but a string
// concatenation that R8 outlined into that class: b(a, b) is a + b.
package androidx.concurrent.futures;

public class a_2 {
    public static String b(String a, String b) {
        return a + b;
    }
}
