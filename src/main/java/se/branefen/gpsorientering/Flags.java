/*
 * Holds two boolean flags, both set once by the constructor.
 */
package se.branefen.gpsorientering;

public final class Flags 
{
	boolean flagX;
	boolean flagY;
	public Flags(boolean X, boolean Y)
	{
		flagX = X;
		flagY = Y;	
	}
}
