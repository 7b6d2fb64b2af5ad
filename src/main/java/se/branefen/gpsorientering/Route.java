/*
 * Ordered list of ControlPoints with a label; getItems returns the live internal Vector, not a
 * copy.
 */
package se.branefen.gpsorientering;

import app.mapimport.ControlPoint;

import java.util.Vector;

public final class Route 
{

  private Vector items = new Vector();
 
  public String label="";

  static Vector getItems(Route list)
  { return list.items;
  }

  public final int getLegCount()
  { return items.size();
  }

  
  public final boolean addItem(ControlPoint p)
  { return items.add(p);
  }

	
  /**
   * Returns the most recently added point; lastElement throws NoSuchElementException on an empty
   * route.
   */
  public final ControlPoint track()
  { return (ControlPoint)items.lastElement();
  }
}
