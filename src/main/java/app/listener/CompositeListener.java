/*
 * Joins Listener and g5.a_2 into one type and declares no members.
 */
package app.listener;

public interface CompositeListener extends Listener, g5.a_2 {

}
