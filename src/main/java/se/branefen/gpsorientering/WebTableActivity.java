package se.branefen.gpsorientering;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Logic for showing a list with web maps
// Parses the map list xml downloaded from the server
public class WebTableActivity extends AppCompatActivity {
    private String country;
    private String fromYear;
    private StringHolder yearFilter;
    private ListView mapListView = null;
    ArrayList maps = new ArrayList();
    ProgressDialog progressDialog = null;
    boolean loading = true;

    DialogInterface.OnCancelListener cancelListener = new MapListCancelListener(this);
    AdapterView.OnItemClickListener itemClickListener = new MapListItemClickListener(this);

    // Parse the xml script downloaded in MapListLoadTask
    private boolean loadMaps(String xmlString) {
        boolean success = true;

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            Document doc = documentBuilder.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("map");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // Extrahera lite data från xml
                    String mapName = element.getAttribute("name");
                    String yearText = element.getAttribute("year");
                    String owner = element.getAttribute("owner");
                    String country = element.getAttribute("country");
                    String mapscale = element.getAttribute("scale");
                    String mapLat = element.getAttribute("lat");
                    String mapLon = element.getAttribute("lon");

                    String infomap = owner + ", " + yearText;
                    // Filtrera bort kartor efter s k "Year filter"
                    StringHolder startYear = new StringHolder(yearText);
                    StringHolder yearFilt = yearFilter;
                    // True om kartans år saknas
                    // True om kartans år >= filtrets år
                    boolean yearFiltered;
                    try {
                        yearFiltered = startYear.text.equals("") || Integer.parseInt(startYear.text) >= Integer.parseInt(yearFilt.text);
                    } catch (NumberFormatException nfe) {
                        yearFiltered = true;
                    }
                    if (yearFiltered) {
                        // Lägg till kartan i listan
                        // Type map is implemented as a HashMap with (key, value) pairs
                        HashMap map = new HashMap();

                        // Key "name" syftar på kartans namn
                        map.put("name", mapName);
                        // Key "year" syftar på opdateringsåret
                        map.put("year", yearText);
                        // Key "owner" syftar på kartans ägare
                        map.put("owner", owner);
                        // Key "country"
                        map.put("country", country);
                        //Key "scale"
                        map.put("scale", mapscale);
                        //Key "lat"
                        map.put("lat", mapLat);
                        //Key "lon"
                        map.put("lon", mapLon);
                        map.put("infomap", infomap);

                        map.put("info1", "");

                        maps.add(map);
                    }
                }
            }
        }
        catch (Exception ex) {
            success = false;
            // Dummy statement to avoid "never used" warning
            ex.getMessage();
        }
        // Indicera Inga kartor med aktuell Year filter
        if (maps.size() <= 0) {
            Toast.makeText(this, this.getString(R.string.no_maps_found), Toast.LENGTH_SHORT).show();
        }
        // sorteri på namn
        Collections.sort(maps, new MapNameComparator());
        InfoHidingAdapter adapter = new InfoHidingAdapter(this, maps, new String[] {"name", "info2", "infomap"}, new int[] {R.id.NAME, R.id.INFO2, R.id.INFO_MAP} );
        mapListView.setAdapter(adapter);

        return success;
    }

    // Lets the load task hand over the downloaded xml
    static boolean loadMapList(WebTableActivity activity, String xmlString) {
        return activity.loadMaps(xmlString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configure the action bar
        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);
        Bundle extras = this.getIntent().getExtras();
        country = extras.getString("country");
        fromYear = extras.getString("fromYear");
        yearFilter = new StringHolder(fromYear);
        setContentView(R.layout.web_table);
        setTitle(getString(R.string.search_result) + " " + country + " " + fromYear + "-");
        // Map list
        mapListView = (ListView)findViewById(R.id.webtablelist);
        mapListView.setOnItemClickListener(itemClickListener);
        // Start to load the map list (in xml format)
        new MapListLoadTask(this).execute("http://www.maparchive.example/maps/" + country + "/maplist.xml");
        // Schedule a delayed check
        Handler handler = new Handler();
        Runnable r = new MapListDelayedRunnable(this);
        handler.postDelayed(r, 500);
    }
}
