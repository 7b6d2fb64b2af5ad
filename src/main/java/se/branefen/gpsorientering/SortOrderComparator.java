/*
 * Orders SortItem objects by ascending order field, casting both raw arguments and returning their
 * difference: orders 3 and 5 give -2, so the item with order 3 comes first.
 */
package se.branefen.gpsorientering;

import java.util.Comparator;

// Orders items by ascending sort order
final class SortOrderComparator implements Comparator {

    @Override
    public final int compare(Object thisObject, Object otherObject) {

        SortItem objectS = (SortItem)thisObject;
        SortItem objectT = (SortItem)otherObject;

        return (objectS.order - objectT.order);

    }

}
