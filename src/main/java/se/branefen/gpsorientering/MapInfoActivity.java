/*
 * Shows the details of one stored map, loaded by the "mapid" extra into a MapCalibration, along
 * with the latitude and longitude passed in as extras. onCreate loads the record, works out from
 * SharingStore whether the map is published or downloaded, wires the edit icon, then calls
 * refreshViews to fill each row. When a child started as request 29 returns 219, the record is
 * reread from storage, the views are refreshed and 219 is passed on as this screen's result.
 */
package se.branefen.gpsorientering;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;


public class MapInfoActivity extends AppCompatActivity {

    private TextView commentView = null;
    private TableRow commentRow = null;
    private TextView sourceView = null;
    private TableRow sourceRow = null;
    private TextView licenseView = null;
    private TableRow licenseRow = null;
    private TextView calibrationView = null;
    private Button mapsButton = null;
    private ImageView editButton = null;
    private String mapId = "";
    /**
     * Kept as strings and shown as given, after onCreate replaces commas with dots; for example
     * "59,33" is shown as "59.33".
     */
    String latitude = "0.0";
    String longitude = "0.0";
    MapCalibration mapRecord = null;
    /**
     * onCreate sets at most one of published and downloaded, and published wins when the map is
     * also downloaded.
     */
    boolean published = false;
    private boolean downloaded = false;
    View.OnClickListener editClickListener = new ActivityClickListener(this,10);
    View.OnClickListener openMapsClickListener = new ButtonClickListener2(this,5);

    /**
     * Rereads every value from mapRecord and finds each view again, so it can be called again
     * after a reload. When the record has no name, the title set from the "name" extra stays in
     * place.
     */
    private void refreshViews() {

        if (!mapRecord.getMapName().equals("")) {
            setTitle(mapRecord.getMapName());
        }
        TextView codeView = (TextView)findViewById(R.id.map_info_code);
        codeView.setText(mapId);
        // Downloaded maps hide the edit icon; published and local maps show it.
        if (downloaded) editButton.setVisibility(View.GONE);
        else editButton.setVisibility(View.VISIBLE);

        TextView updownloadView = (TextView)findViewById(R.id.map_info_updownload);

        // The status is chosen in order: published first, then downloaded, otherwise not
        // published.
        if (published)
            updownloadView.setText(this.getString(R.string.published));
        else if (downloaded)
            updownloadView.setText(this.getString(R.string.downloaded));
        else
            updownloadView.setText(this.getString(R.string.published_not));
        TextView ownerView = (TextView)findViewById(R.id.map_info_owner);
        ownerView.setText(mapRecord.getOwner());
        TextView countryView = (TextView)findViewById(R.id.map_info_country);
        countryView.setText(mapRecord.getCountry());
        TextView yearView = (TextView)findViewById(R.id.map_info_year);
        yearView.setText(mapRecord.getYear());
        TextView scaleView = (TextView)findViewById(R.id.map_info_scale);
        scaleView.setText(mapRecord.getScaleText());
        commentView = (TextView)findViewById(R.id.comment);
        commentRow = (TableRow)findViewById(R.id.row_comment);

        // An empty comment hides the whole row; the text is still set below.
        if (mapRecord.getComment().equals("")) {
            commentRow.setVisibility(View.GONE);
        } else {
            commentRow.setVisibility(View.VISIBLE);
        }

        commentView.setText(mapRecord.getComment());
        sourceView = (TextView)findViewById(R.id.map_info_source);
        sourceRow = (TableRow)findViewById(R.id.row_source);
        licenseView = (TextView)findViewById(R.id.map_info_license);
        licenseRow = (TableRow)findViewById(R.id.row_license);

        String source = mapRecord.getSource();

        // Without a source, both the source row and the license row are hidden.
        if (source.equals("")) {

            sourceRow.setVisibility(View.GONE);
            licenseRow.setVisibility(View.GONE);

        } else {

            sourceView.setText(source);
            int sourceNo;

            // Only exact, case-sensitive names map to a license link. Any other source gets -1, so
            // its row shows the name but the license row is hidden.
            switch (source) {

                case "Mapant.es":
                    sourceNo = 0;
                    break;
                case "Mapant.fi":
                    sourceNo = 1;
                    break;
                case "Mapant.fr":
                    sourceNo = 2;
                    break;
                case "Mapant.no":
                    sourceNo = 3;
                    break;

                case "Gokartor.se":
                    sourceNo = 4;
                    break;

                default:
                    sourceNo = -1;
                    break;
            }

            // license link of the map source, empty when the source is unknown
            String showLink = "";

            switch (sourceNo) {

                case 0:
                    showLink = "<a href=\"https://github.com/example-user/MapantES/blob/main/README.md#licencia\">github.com/example-user/MapantES/blob/main/README.md#licencia</a>";
                    break;
                case 1:
                    showLink = "<a href=\"http://www.mapant.fi/about.php\">mapant.fi/about</a>";
                    break;
                case 2:
                    showLink = "<a href=\"https://mapant.fr/about\">mapant.fr/about</a>";
                    break;
                case 3:
                    showLink = "<a href=\"https://www.mapant.no\">mapant.no Select Om-About</a>";
                    break;

                case 4:
                    showLink = "<a href=\"https://kartor.gokartor.se/licens.html\">kartor.gokartor.se/licens</a>";
                    break;
            }


            if (!showLink.equals("")) {
                // fromHtml turns the anchor into a link span, and LinkMovementMethod is what makes
                // a tap on it open the link.
                licenseView.setText(Html.fromHtml(showLink));
                licenseView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
                licenseRow.setVisibility(View.GONE);

        }
        calibrationView = (TextView)findViewById(R.id.map_info_calib);

        if (mapRecord.isComplete()) {
            calibrationView.setText(this.getString(R.string.yes));
        } else {
            calibrationView.setText(this.getString(R.string.no));
        }
        TextView latView = (TextView)findViewById(R.id.map_info_lat);
        latView.setText(latitude);
        TextView lonView = (TextView)findViewById(R.id.map_info_lon);
        lonView.setText(longitude);
        mapsButton = (Button)findViewById(R.id.open_google_maps);
        mapsButton.setOnClickListener(openMapsClickListener);
        // INVISIBLE keeps the button's space in the layout, unlike GONE used for the rows.
        if (!mapRecord.isComplete()) {
            mapsButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only this request and result pair triggers a reload; every other result is ignored.
        if (requestCode == 29 && resultCode == 219) {
            mapRecord.loadXml();
            refreshViews();
            setResult(219);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_info);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        Bundle bundle = getIntent().getExtras();
        // The title from the "name" extra shows until refreshViews replaces it with a non-empty
        // record name.
        setTitle(bundle.getString("name"));
        mapId = bundle.getString("mapid");
        mapRecord = new MapCalibration(this);
        mapRecord.loadMap(mapId);
        SharingStore settings = new SharingStore(getApplicationContext());

        // One fixed map id counts as downloaded even when SharingStore does not list it.
        if (settings.isShared(mapRecord.getMapId()))
            published = true;
        else if (settings.isDownloaded(mapRecord.getMapId()) || mapRecord.getMapId().equals("3hucboku"))
            downloaded = true;

        latitude = bundle.getString("lat");
        longitude = bundle.getString("lon");
        latitude = latitude.replace(',', '.');
        longitude = longitude.replace(',', '.');
        editButton = (ImageView)findViewById(R.id.edit_map_info);
        editButton.setClickable(true);
        editButton.setOnClickListener(editClickListener);

        refreshViews();
    }
}
