/*
 * A Notifier that also exposes a current value through get(), typed as Object.
 */
package app.listener;

import q5.a_2;

public interface ValueSource extends Notifier, a_2 {
    Object get();
}
