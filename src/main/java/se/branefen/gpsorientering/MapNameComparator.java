package se.branefen.gpsorientering;

import java.util.Comparator;
import java.util.Map;

final class MapNameComparator implements Comparator
{
    @Override
    public final int compare( Object object1, Object object2)
    {
        /* Alphabetically
         * object1 first map to sort
         * object2 second map to sort
         */
        Map map1 = (Map) object1;
        Map map2 = (Map) object2;
        // Sorts by name, ignoring case. Every name value must be a non-null String.
        return ((String)map1.get("name")).compareToIgnoreCase( (String)map2.get("name") );
    }

    public MapNameComparator() {}
}
