/*
 * Orders two objects as Strings ignoring case; non-String arguments throw ClassCastException.
 */
package se.branefen.gpsorientering;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator 
{
  public final int compare(Object s,Object os) 
  {
    String ss=(String) s;
    String sos=(String) os;
    return ss.compareToIgnoreCase(sos);
  }
}
