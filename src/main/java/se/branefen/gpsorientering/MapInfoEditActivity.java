/*
 * Edit form for a stored map's name, country, owner, scale, year and comment, prefilled from a
 * MapCalibration loaded by the "mapid" extra. Each spinner gets a fixed list of choices that
 * begins with an empty entry, and is placed on the entry matching the record's stored text. The
 * save button uses saveClickListener, built with this activity. The views, the record and the
 * username are package-private fields, so code in the same package can read them.
 */
package se.branefen.gpsorientering;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Date;


public class MapInfoEditActivity extends AppCompatActivity {

    private ArrayAdapter countryAdapter;
    private ArrayAdapter scaleAdapter;
    private ArrayAdapter yearAdapter;
    private String mapId = "";
    EditText nameEdit = null;
    Spinner countrySpinner = null;
    Spinner yearSpinner = null;
    EditText ownerEdit = null;
    EditText commentEdit = null;
    Spinner scaleSpinner = null;
    MapCalibration mapRecord = null;
    /**
     * Username from default preferences, read once in onCreate; empty when none is stored.
     */
    String userName = "";
    View.OnClickListener saveClickListener = new ClickDispatcher(this,5);


    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_info_edit);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();

        actionBar.setDisplayOptions(1, 1);
        actionBar.setDisplayOptions(2, 2);

        Bundle bundle = getIntent().getExtras();
        mapId = bundle.getString("mapid");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        userName = settings.getString("username", "");
        mapRecord = new MapCalibration(this);
        mapRecord.loadMap(mapId);
        setTitle(mapRecord.getMapName());
        Button saveButton = (Button)findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(saveClickListener);
        nameEdit = (EditText)findViewById(R.id.mapname);
        nameEdit.setText(mapRecord.getMapName());
        // Makes the keyboard's action key show Done for the name field; owner and comment get the
        // same setting below.
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);


        countrySpinner = (Spinner)findViewById(R.id.country);
        // The empty first entry sits at position 0, so a map with no stored country selects it.
        // The named countries follow at 1 to 78, and the localized "other" entry is last at 79.
        countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryAdapter.add("");
        countryAdapter.add("Al Jaza'ir");
        countryAdapter.add("Antigua and Barbuda");
        countryAdapter.add("Argentina");
        countryAdapter.add("Aruba");
        countryAdapter.add("Australia");
        countryAdapter.add("Bahamas");
        countryAdapter.add("Belarus");
        countryAdapter.add("België");
        countryAdapter.add("Belize");
        countryAdapter.add("Benin");
        countryAdapter.add("Bolivia");
        countryAdapter.add("Bosna i Hercegovina");
        countryAdapter.add("Botswana");
        countryAdapter.add("Brasil");
        countryAdapter.add("Bulgariya");
        countryAdapter.add("Burkina Faso");
        countryAdapter.add("Canada");
        countryAdapter.add("Česká republika");
        countryAdapter.add("Chile");
        countryAdapter.add("Colombia");
        countryAdapter.add("Costa Rica");
        countryAdapter.add("Danmark");
        countryAdapter.add("Deutschland");
        countryAdapter.add("Ecuador");
        countryAdapter.add("Eesti");
        countryAdapter.add("Éire");
        countryAdapter.add("España");
        countryAdapter.add("France");
        countryAdapter.add("Ghana");
        countryAdapter.add("Guatemala");
        countryAdapter.add("Kalaallit Nunaat (Greenland)");
        countryAdapter.add("Haiti");
        countryAdapter.add("Hellas");
        countryAdapter.add("Honduras");
        countryAdapter.add("Hrvatska");
        countryAdapter.add("Indonesia");
        countryAdapter.add("Ísland");
        countryAdapter.add("Italia");
        countryAdapter.add("Jamaica");
        countryAdapter.add("Kosovo");
        countryAdapter.add("Kypros");
        countryAdapter.add("Latvija");
        countryAdapter.add("Lëtzebuerg");
        countryAdapter.add("Liechtenstein");
        countryAdapter.add("Lietuva");
        countryAdapter.add("Magyarország");
        countryAdapter.add("Makedonija");
        countryAdapter.add("Malaysia");
        countryAdapter.add("Malta");
        countryAdapter.add("México");
        countryAdapter.add("Misr");
        countryAdapter.add("Moldova");
        countryAdapter.add("Nederland");
        countryAdapter.add("New Zealand");
        countryAdapter.add("Nippon");
        countryAdapter.add("Norge");
        countryAdapter.add("Paraguay");
        countryAdapter.add("Perú");
        countryAdapter.add("Polska");
        countryAdapter.add("Portugal");
        countryAdapter.add("Prathet Thai");
        countryAdapter.add("República Dominicana");
        countryAdapter.add("România");
        countryAdapter.add("Rossiya");
        countryAdapter.add("Schweiz/Suisse");
        countryAdapter.add("Shqiperia");
        countryAdapter.add("Slovenija");
        countryAdapter.add("Slovensko");
        countryAdapter.add("South Africa");
        countryAdapter.add("Srbija");
        countryAdapter.add("Suomi");
        countryAdapter.add("Sverige");
        countryAdapter.add("Türkiye");
        countryAdapter.add("Ukraїna");
        countryAdapter.add("United Kingdom");
        countryAdapter.add("United States");
        countryAdapter.add("Yisra'el");
        countryAdapter.add("Österreich");
        countryAdapter.add(getString(R.string.other));
        countrySpinner.setAdapter(countryAdapter);
        // getPosition matches the exact stored string: "Norge" selects index 56, and text not in
        // the list gives -1.
        int spinnerPos = countryAdapter.getPosition(mapRecord.getCountry());
        countrySpinner.setSelection(spinnerPos);
        ownerEdit = (EditText)findViewById(R.id.owner);
        ownerEdit.setText(mapRecord.getOwner());
        ownerEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        scaleSpinner = (Spinner)findViewById(R.id.scale);
        scaleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Scales are matched as text with dots as thousands separators, so a stored "1:10.000"
        // selects index 5 while "1:10000" matches nothing.
        scaleAdapter.add("");
        scaleAdapter.add("1:2000");
        scaleAdapter.add("1:4000");
        scaleAdapter.add("1:5000");
        scaleAdapter.add("1:7500");
        scaleAdapter.add("1:10.000");
        scaleAdapter.add("1:12.500");
        scaleAdapter.add("1:15.000");
        scaleAdapter.add("1:20.000");
        scaleAdapter.add("1:25.000");
        scaleAdapter.add("1:50.000");
        scaleSpinner.setAdapter(scaleAdapter);
        // spinnerPos is reused for each spinner in turn.
        spinnerPos = scaleAdapter.getPosition(mapRecord.getScaleText());
        scaleSpinner.setSelection(spinnerPos);
        yearSpinner = (Spinner)findViewById(R.id.fromYear);
        yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearAdapter.add("");
        // The current year comes from the device clock via a "yyyy" format parsed back to an int.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        int curYear = Integer.parseInt(yearFormat.format(new Date()));

        // years from the current one down to 2005
        while (curYear >= 2005) {
            yearAdapter.add(Integer.toString(curYear));
            curYear--;
        }

        yearSpinner.setAdapter(yearAdapter);
        // A stored year outside that range, or an empty one, is matched the same way as country
        // and scale.
        spinnerPos = yearAdapter.getPosition(mapRecord.getYear());
        yearSpinner.setSelection(spinnerPos);
        commentEdit = (EditText)findViewById(R.id.comment);
        // The comment is prefilled as stored, and may be empty.
        commentEdit.setText(mapRecord.getComment());
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
