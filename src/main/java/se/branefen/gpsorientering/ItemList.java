/*
 * Wraps a raw Vector of PunchLog entries; the static and instance getItems both return that same
 * vector, so callers see and change the live list.
 */
package se.branefen.gpsorientering;

import java.util.Vector;

import app.mapimport.PunchLog;

final class ItemList
{
    Vector items = new Vector();

    public final boolean addItem(PunchLog item)
    {
        return items.add(item);
    }

    static Vector getItems(ItemList obj)
    {
        return obj.items;
    }

    final Vector getItems()
    {
        return items;
    }
}
