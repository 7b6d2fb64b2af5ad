package se.branefen.gpsorientering;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import premium.PremiumStatus;
import app.mapimport.KmlImporter;
import app.mapimport.MapFileName;
import app.mapimport.MapRowComparator;
import app.mapimport.PathUtil;
import permission.PermissionHelper;
import util.TextUtil;

/**
 * Lists the map files stored under gpsorienteering/mapids in the app's files folder, with
 * filtering and sorting. It also imports maps from kmz, zip or plain image files, together with
 * world or kml files used for calibration. Request codes: 57 picks the map file, 58 the
 * calibration file, 30 is world file import, 62 the map wizard and 6 calibration.
 */
public final class MapListFragment extends androidx.fragment.app.Fragment
{
    EditText filterField = null;
    private TextView sortOrderView = null;
    private ListView mapListView = null;
    private MovableFloatingActionButton addMapButton = null;

    /**
     * True while the list holds real maps. It is set false when the folder cannot be read or only
     * the placeholder row is shown, and the premium checks in the menu rely on this.
     */
    boolean mapsLoaded = true;
    /**
     * Each row is a HashMap with the keys name, filename, mapid, createTime, infomap and info2.
     * visibleMaps holds the rows of allMaps whose name contains filterText, in the same order.
     */
    ArrayList allMaps = new ArrayList();
    ArrayList visibleMaps = new ArrayList();
    String filterText = "";
    /**
     * Index into visibleMaps, which is what openCalibration reads. It is often set from
     * indexOfMapFile, which indexes allMaps. The two only agree right after reloadMaps, because
     * that clears the filter.
     */
    int selectedIndex  = 0;
    /**
     * Base name for imported world and kml files, and the prefix passed on when new maps are
     * created.
     */
    String mapIdPrefix = "";
    /**
     * File name of the map image created by the last import. It is used to find that map's row
     * again after a reload.
     */
    private String importedFileName = "";
    private String worldFileName = "";
    /**
     * Source chosen in the map wizard. It preselects the source spinner and is passed on to the
     * kml and world file import.
     */
    String mapSource = "";
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        ViewGroup root = ( ViewGroup ) inflater.inflate( R.layout.map_list, container, false );
        
        filterField = root.findViewById( R.id.filter );
        // The filter is reapplied after every edit.
        filterField.addTextChangedListener(filterTextWatcher);
        // Update sort order when user clicks on it
        sortOrderView = root.findViewById( R.id.sortOrder );
        sortOrderView.setOnClickListener(sortClickListener);
        mapListView = root.findViewById( R.id.maplist );
        mapListView.setOnItemClickListener(mapItemClickListener);
        setHasOptionsMenu(true);
        addMapButton = root.findViewById( R.id.fab );
        addMapButton.setOnClickListener( addButtonClickListener );
        // The same context menu opens on a long press and, through addButtonClickListener, on a
        // plain tap.
        addMapButton.setOnCreateContextMenuListener(this);
        // reloadMaps returns false only when the map folder cannot be listed. In that case the
        // error toast is shown and finish() is called.
        if ( !reloadMaps() == true )
        {
            Toast.makeText( getActivity(), getString( R.string.error_restart_app ), Toast.LENGTH_LONG ).show();
            getActivity().finish();
        }
        return root;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1 to 3 are handled in onContextItemSelected, in the order import, create, download.
        menu.add( 0, 2, 0, R.string.create_find_map );
        menu.add( 0, 1, 0, R.string.import_map );
        menu.add( 0, 3, 0, R.string.download_protected_map );
    }

    @Override
    public final boolean onContextItemSelected( MenuItem item )
    {
        filterField.clearFocus();
        switch (item.getItemId())
        {
            case 1:
                // Import a map/file
                SharingStore shareStore = new SharingStore( o() );
                // A non-premium user sees the premium presentation only when the list holds real
                // maps and not all of them are downloaded shared maps. Example: 4 maps with 3
                // downloaded goes to the presentation, while 3 with 3 downloaded goes straight to
                // import. A placeholder-only list never blocks, since mapsLoaded is false.
                if ( PremiumStatus.isPremium(o()) != true && getMapCount() != shareStore.downloadedMaps.size() && mapsLoaded )
                {   // Not premium user and own maps exist - Show presentation
                    Intent premiumIntent = new Intent( getActivity(), PremiumPresentationActivity.class );
                    Bundle premiumBundle = new Bundle();
                    premiumBundle.putInt("start_image", 0 );
                    premiumIntent.putExtras( premiumBundle );
                    getActivity().startActivityForResult( premiumIntent, 64 );
                }
                else showImportDialog();
                return true;
            case 2:
                // Create map/find
                // Check that user is premium otherwise redirect to premiumActivity
                SharingStore sStore = new SharingStore( o() );
                // Same premium rule as for import, with the map wizard as the allowed path.
                if ( PremiumStatus.isPremium(o()) != true && getMapCount() != sStore.downloadedMaps.size() && mapsLoaded )
                {   // Not premium user and own maps exist - Show presentation
                    Intent premiumIntent = new Intent( getActivity(), PremiumPresentationActivity.class );
                    Bundle premiumBundle = new Bundle();
                    premiumBundle.putInt("start_image", 0 );
                    premiumIntent.putExtras( premiumBundle );
                    getActivity().startActivityForResult( premiumIntent, 64 );
                }
                else startMapWizard();
                return true;
            case 3:
                // Download protected map
                o();
                int loginState = PremiumStatus.getLoginState();
                // Login states 1 and 2 both count as logged in. Any other state shows the login
                // prompt instead of the download.
                if ( loginState != 2 && loginState != 1 )
                {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder( getContext() );
                    aBuilder.setTitle( R.string.user_not_logged_in );
                    aBuilder.setMessage( R.string.user_need_to_be_logged_in );
                    aBuilder.setPositiveButton( R.string.login, new ActivityDialogClickListener(this, 4) );
                    aBuilder.setNegativeButton( R.string.cancel, null);
                    aBuilder.show();
                }
                else
                {
                    // Start the downloadActivity to get mapId
                    Intent downloadIntent = new Intent( getActivity(), FileDownloadActivity.class );
                    Bundle downloadBundle = new Bundle();
                    // The map id is left empty, so the download screen has to obtain it. A result
                    // code of 219 from it reloads the list in onActivityResult.
                    downloadBundle.putInt("itemtype", 4 );
                    downloadBundle.putString("mapid","");
                    downloadIntent.putExtras( downloadBundle );
                    startActivityForResult( downloadIntent, 48 );
                }
                return true;
            default:
                return false;
        }
    }

    private DialogInterface.OnClickListener loginDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int id)
        {
            // Start main activity with login screen displayed
            Intent mainIntent = new Intent( getActivity(), MainActivity.class );
            Bundle mainBundle = new Bundle();
            // start_template 1 makes the main screen open with the login view. This screen is
            // finished so the user does not return to it.
            mainBundle.putInt("start_template", 1);
            mainIntent.putExtras( mainBundle );
            startActivity( mainIntent );
            getActivity().finish();
        }
    };

    View.OnClickListener addButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            getActivity().openContextMenu( addMapButton );
        }
    };

    TextWatcher filterTextWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            // Lowercased here and the map name lowercased in filterMapList, so matching ignores
            // case.
            filterText  = s.toString().toLowerCase();
            filterMapList();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {}

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}
    };

    /**
     * Returns the index in allMaps, not in visibleMaps, or -1 when no row has exactly this file
     * name.
     */
    private int indexOfMapFile( String filename )
    {
        for ( int i = 0; i < allMaps.size(); i++ )
        {
            if ( ((HashMap) allMaps.get(i)).get("filename").equals( filename ) ) return i;
        }
        return -1;
    }

    @Override
    public final void onActivityResult ( int requestCode, int resultCode, Intent intent)
    {
        // Request 57 is the map file picker. pendingUri must be set before the dialog because
        // showMapInfoDialog reads it.
        if ( requestCode == 57 )
        {
            if ( resultCode == Activity.RESULT_OK )
            {
                // Let the user select the map name using a dialog
                if (intent != null)
                {
                    pendingUri = intent.getData();
                    showMapInfoDialog();
                }
            }
        }
        else if ( requestCode == 58)
        {   // user selected a file containing information for geo reference (calibrate) of the map.
            // Only files with name ending with jgw, pgw, gfw and kml are accepted
            if ( resultCode == Activity.RESULT_OK )
            {
                Uri uri = intent.getData();
                String fileName = getDisplayName( uri );
                // A world file saved as text keeps its real extension before ".txt". Example:
                // "area.jgw.txt" is treated as "area.jgw".
                if ( fileName.endsWith(".txt"))
                {   // File is of type text.
                    fileName = fileName.substring( 0, fileName.length() - 4 );
                }
                if ( fileName.endsWith("kml") || fileName.endsWith("jgw") || fileName.endsWith("pgw") || fileName.endsWith("gfw") )
                {
                    // The stored name is mapIdPrefix plus the lowercased last three characters.
                    // Example: prefix "abc" and "Area.pgw" give "abc.pgw".
                    String destFilename = mapIdPrefix + "." + fileName.substring( fileName.length() - 3 ).toLowerCase();
                    if ( copyUriToMapFile( uri, destFilename ))
                    {
                        processImportedFile(destFilename,mapSource);
                    }
                }
                else
                {
                    // Any other file type shows the pick-or-skip dialog again, and picking leads
                    // back to request 58.
                    Toast.makeText( getActivity(), getString( R.string.msg_worldfile_import_not_complete ), Toast.LENGTH_LONG ).show();
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder( getContext() );
                    aBuilder.setTitle( R.string.calib_file_use );
                    aBuilder.setMessage( R.string.calib_file_msg );
                    aBuilder.setPositiveButton( R.string.select_file, selectFileListener );
                    aBuilder.setNegativeButton( R.string.skip, skipListener );
                    aBuilder.show();
                }
            }
        }
        else if ( requestCode == 30)
        {   // Calibration data file has been imported
            // Reload first so the new map is in allMaps before its index is looked up. An index of
            // -1 makes openCalibration do nothing.
            reloadMaps();
            selectedIndex = indexOfMapFile( importedFileName );
            openCalibration();
        }
        else if ( requestCode == 62 && resultCode == 220 )
        {
            // Map wizard finished: remember the map source and ask for the file to import
            mapSource = intent.getStringExtra("source");
            showImportDialog();
        }
        else if ( resultCode == 219 )
        {   // Reload the maplist
            reloadMaps();
        }
    }
    
    View.OnClickListener sortClickListener = new ActivityClickListener(this, 9 );

    /**
     * The wizard needs fine location. Without the permission, a request with code 1 is made, and
     * onRequestPermissionsResult calls this method again once it is granted.
     */
    @TargetApi(23)
    private void startMapWizard()
    {
        if (androidx.core.content.ContextCompat.checkSelfPermission( getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED)
        {
            // ACCESS_FINE_LOCATION Permission has not yet been granted - Let's ask the user
            // Asked through the fragment, so the answer comes to onRequestPermissionsResult.
            requestPermissions( new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else
        {
            // We already have permission for ACCESS_FINE_LOCATION
            Intent mapWizardIntent = new Intent( getActivity(), MapWizardActivity.class );
            startActivityForResult( mapWizardIntent, 62);
        }
    }

    @Override
    public final void onRequestPermissionsResult( int requestCode, String[] permissions, int [] grantResults)
    {
        // An empty grantResults, as when the request is cancelled, counts as not granted, so the
        // wizard does not start.
        if ( requestCode != 1) return;
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            // User has granted access to ACCESS_FINE_LOCATION
            startMapWizard();
        }
    }

    AdapterView.OnItemClickListener mapItemClickListener = new MapItemClickListener(this);

    /**
     * Rebuilds allMaps from the map folder, sorts it and shows it with the filter cleared. When
     * isAdded() is false it returns true and leaves the lists untouched. It returns false only when the
     * folder cannot be listed.
     */
    public boolean reloadMaps()
    {
        if ( !isAdded() == true ) return true; //Fail silently - The fragment is not active

        allMaps.clear();
        mapsLoaded = true;

        MapFileName fileNameFilter = new MapFileName("");
        //Read the maps residing in internal storage
        File mapFolder = getContext().getFilesDir();
        File mapFolderPath = new File ( PathUtil.joinPath( mapFolder,"/gpsorienteering/mapids" ) );
        // File.list returns null when the path is not a directory or cannot be read.
        String[] mapFiles = mapFolderPath.list( fileNameFilter );
        if ( mapFiles == null )
        {
            // Unable to read directory - return failure
            mapsLoaded = false;
            return false;
        }

        if ( mapFiles.length == 0 )
        {   // There are no map files to show. Add a dummy map-line to display in the list
            // Every key is filled because the adapter and filterMapList read name, info2 and
            // infomap from each row.
            HashMap map = new HashMap();
            map.put("name", getString( R.string.msg_no_map));
            map.put( "filename", "");
            map.put( "mapid", "" );
            map.put( "createTime", "-" );
            map.put( "infomap", "" );
            map.put( "info2", "");
            allMaps.add( map );
            mapsLoaded = false;

        }
        else
        {   //  There are maps to show
            SharingStore ss2 = new SharingStore(getContext());
            for ( int mapNo = 0; mapNo < mapFiles.length; mapNo++)
            {
                String infoMap = "";
                MapCalibration calibration = new MapCalibration(getContext());
                // The calibration is loaded by the file name without its extension. Files that
                // fail to load are deleted from disk, not just skipped.
                if( calibration.loadMap(TextUtil.removeExtension(mapFiles[mapNo])))
                {
                    // "-" marks an unset year or owner. Each value that is present is followed by
                    // a space.
                    if ( !calibration.getYear().equals( "-" ) ) infoMap = calibration.getYear() + " ";
                    if ( !calibration.getOwner().equals( "-" ) ) infoMap += calibration.getOwner() + " ";
                    HashMap map = new HashMap();
                    map.put( "name", calibration.getMapName() );
                    map.put( "filename", mapFiles[mapNo] );
                    map.put( "mapid", calibration.getMapId() );
                    map.put( "createTime", calibration.getYear() );
                    map.put( "infomap", infoMap );
                    // Priority is "not calibrated" first, then "published" with the map id as
                    // code, otherwise empty.
                    map.put( "info2", !calibration.isComplete() ? getString( R.string.not_calibrated ) : ss2.isShared(calibration.getMapId()) ? getString( R.string.published ) + ". " + getString( R.string.code ) + ": " + calibration.getMapId() : "");
                    allMaps.add( map );
                }
                else
                {
                    // Not a valid map-file. Remove
                    File fileToDelete = new File( mapFolderPath, mapFiles[mapNo]);
                    fileToDelete.delete();
                }
            }
        }
        //Hide filterField and sortOrderView when there are five or fewer maps
        if ( allMaps.size() <= 5 )
        {
            filterField.setVisibility( View.GONE );
            sortOrderView.setVisibility( View.GONE );
        }
        else
        {
            filterField.setVisibility( View.VISIBLE );
            sortOrderView.setVisibility( View.VISIBLE );
        }

        // Sort before filtering so visibleMaps keeps the sort order. filterText is reset so every
        // map is visible.
        sortMapList();
        filterText = "";
        filterMapList();
        return true;
    }

    private DialogInterface.OnClickListener importFileListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // User wants to import a kmz-file
                    Intent openFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT );
                    // Only image files can be picked here. The result arrives as request 57.
                    openFileIntent.setType("image/*");
                    openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getActivity().startActivityForResult( openFileIntent, 57 );
                    break;
                default:
                // Do nothing
            }
        }
    };

    private DialogInterface.OnClickListener selectFileListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent openFileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT );
                    // Any type is allowed because world and kml files are picked here. The result
                    // arrives as request 58.
                    openFileIntent.setType("*/*");
                    openFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getActivity().startActivityForResult( openFileIntent, 58 );
                    break;
                default: // Do nothing
            }
        }
    };

    private DialogInterface.OnClickListener skipListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
                // the user has selected to skip selecting world file toast to user
                Toast.makeText(getContext(), R.string.cant_calibrate_map, Toast.LENGTH_LONG).show();
                break;
            default: // Do nothing

            }
        }
    };

    Uri pendingUri;

    final void showMapInfoDialog()
    {
        // The name is prefilled from the picked file's display name, cleaned and with its
        // extension removed.
        String mapName = TextUtil.removeExtension(TextUtil.sanitize(getDisplayName(pendingUri)));

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
        aBuilder.setTitle( getString( R.string.map_info ) );

        // Create a linear layout to hold the name field and the source spinner
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Display label for mapname
        final TextView nameLabel = new TextView(getContext());
        nameLabel.setText(R.string.map_name);
        layout.addView(nameLabel);
        // Edit field for the map name
        final EditText nameField = new EditText(getContext());
        layout.addView(nameField);
        nameField.setText(mapName);

        // Display label for map source
        final TextView labelSource = new TextView(getContext());
        labelSource.setText(R.string.source);
        layout.addView(labelSource);

        final Spinner sourceSpinner = new Spinner(getContext());
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // mapSource is preselected when it matches one of these entries.
        spinnerAdapter.add("");
        spinnerAdapter.add("Mapant.es");
        spinnerAdapter.add("Mapant.fi");
        spinnerAdapter.add("Mapant.fr");
        spinnerAdapter.add("Gokartor.se");
        sourceSpinner.setAdapter(spinnerAdapter);
        sourceSpinner.setSelection( spinnerAdapter.getPosition( mapSource ) );
        layout.addView(sourceSpinner);

        aBuilder.setView(layout);
        aBuilder.setPositiveButton( getString(R.string.ok), new MapNameClickListener(this, nameField, sourceSpinner ) );
        aBuilder.setNegativeButton( getString(R.string.cancel), null );
        aBuilder.show();
    }

    // Copy the content of an uri to a file.
    // You must verify that the destination filename is ok before calling this method.
    private boolean copyUriToMapFile(Uri theUri, String desinationFilename )
    {
        try
        {
            File mapFolder = getContext().getFilesDir();
            try ( InputStream input = getContext().getContentResolver().openInputStream( theUri );
                  OutputStream output = new FileOutputStream(mapFolder + "/gpsorienteering/mapids/" + desinationFilename) )
            {
            byte[] buffer = new byte[1024];
            int n;
            while( (n = input.read(buffer) ) != -1 )
            {
                output.write(buffer, 0, n );
            }
            output.flush();
            }
        }
        catch (Exception e)
        {
            new AlertDialog.Builder(getContext())
                    .setTitle( R.string.access_to_file_denied )
                    .setMessage( R.string.allow_access_to_manage_all_files )
                    .setNegativeButton(R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    private void showImportDialog()
    {   // Display a dialog to ask the user if the file to be import sohuld be a map or a file with calibration info.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getContext());
        aBuilder.setTitle( R.string.import_map );
        aBuilder.setMessage( R.string.import_map_filetypes );
        aBuilder.setNegativeButton(getString(R.string.cancel), null)
        .setPositiveButton(getString(R.string.select_file), new OptionsDialogClickListener(this, 2) )
        .show();
    }

    // Return the display name of the file behind the uri
    private String getDisplayName(Uri uri)
    {
        String result;
        String uriString = uri.toString();
        File myFile = new File(uriString);
        String displayName = "";

        if (uriString.startsWith("content://"))
        {
            Cursor cursor = null;
            try
            {
                cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayNameColumnIndex >= 0) displayName = cursor.getString(displayNameColumnIndex);
                }
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
            result = displayName;
        }
        else if (uriString.startsWith("file://"))
        {
            result = myFile.getName();
        }
        else
        {
            result = displayName;
        }
        return result;
    }

    // Process the file copied to the folder storing map archives
    private void processImportedFile(String fileName, String mapSource)
    {
        // A kml file is read at once and calibration opens. World files go to their own import
        // screen, whose result comes back as request 30.
        if (fileName.endsWith(".kml"))
        {
            KmlImporter imp = new KmlImporter();
            imp.importKml( getContext(), mapIdPrefix, importedFileName, mapSource );
            // A zip import comes here without having listed its new map yet.
            reloadMaps();
            selectedIndex = indexOfMapFile( importedFileName );
            openCalibration();
        }
        else if (fileName.endsWith(".jgw") || fileName.endsWith(".pgw") || fileName.endsWith(".gfw"))
        {
            Intent wfi = new Intent( getContext(), CalibrationWorldFileImportActivity.class );
            Bundle bd = new Bundle();
            bd.putString( "mapfilename", importedFileName );
            bd.putString( "worldfilename", fileName );
            bd.putString( "mapsource", mapSource );
            wfi.putExtras(bd);
            startActivityForResult( wfi, 30);
        }
    }

    final void openCalibration()
    {   // Create and call calibrate map activity

        // Out-of-range indexes, including -1 from indexOfMapFile, are ignored, so nothing opens.
        if ( selectedIndex >= 0 && selectedIndex < visibleMaps.size() )
        {
            //Mark the matrix as invalid
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );
            SharedPreferences.Editor editor2 = sp.edit();
            // Cleared before calibrating, so an earlier matrix is not reused for this map.
            editor2.putBoolean( "matrixvalid", false );
            editor2.commit();
            Intent calIntent = new Intent( getActivity(), CalibrateMapActivity.class );
            Bundle args = new Bundle();
            args.putString("mapname", (String)((HashMap) visibleMaps.get(selectedIndex)).get("name") );
            args.putString("mapid", (String)((HashMap) visibleMaps.get(selectedIndex)).get("mapid") );
            args.putString("filename", (String)((HashMap) visibleMaps.get(selectedIndex)).get("filename") );
            calIntent.putExtras( args );
            startActivityForResult( calIntent, 6 );
        }
    }
    
    final void sortMapList()
    {   // Sort the list of maps depending on the sorting requirement
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // "1" is the default and sorts by name ascending. Any other value sorts by createTime
        // descending, then by name.
        String mapSort = sharedPrefs.getString( "sort_maps", "1" );
        if ( mapSort.equals( "1" ) )
        {   // Sort map list alphabetically
            Collections.sort( allMaps, new MapRowComparator( "name", true ) );
            sortOrderView.setText("\u2191ABC");
        }
        else
        {   // Sort map list by age
            Collections.sort( allMaps, new MapRowComparator( "createTime", false, "name", true ) );
            sortOrderView.setText("\u2193" + getString( R.string.date ) );
        }
    }

    final void filterMapList() 
    {   // Reduce the number of maps displayed depending on the user input
        visibleMaps.clear();
        for ( int i = 0; i < allMaps.size(); i++ )
        {   // Loop through all maps and transfer all maps that matches the filterText to the visible maps
            if ( ((String)((HashMap) allMaps.get(i)).get("name")).toLowerCase().contains( filterText ) ) visibleMaps.add( (HashMap) allMaps.get(i) );
        }
        InfoVisibilityAdapter mapListAdapter = new InfoVisibilityAdapter( this, getActivity(), visibleMaps, new String[] { "name", "info2", "infomap" }, new int[] {R.id.NAME, R.id.INFO2, R.id.INFO_MAP });
        mapListView.setAdapter( mapListAdapter );
        // Select the last working map
        selectedIndex = Math.min(Math.max(0,selectedIndex),visibleMaps.size()-1);
        mapListView.setSelection( selectedIndex );
    }

    public final int getMapCount()
    {
        // Return number of maps used
        return allMaps.size();
    }

    final static void showImportError(MapListFragment importMapActivity, String errorMessage )
    {   // Display an error message to the user
        new AlertDialog.Builder( importMapActivity.getContext() )
                .setTitle( R.string.import_error )
            .setMessage( errorMessage )
            .setPositiveButton(R.string.ok, new DialogClickListener2(importMapActivity, 4))
            .show();
    }

    /**
     * The cleaned display name picks the path, ignoring case: ".kmz", ".zip", or otherwise a
     * single image.
     */
    final static void importMapFromUri( MapListFragment importMapActivity, Uri uri, String prefixId )
    {   // Import a file to the folder storing map files.
        // Next step is to separate the map archive from the calibration files.
        // The source chosen in the name dialog goes on to a calibration file picked later (58).
        importMapActivity.mapSource = prefixId;
        String displayName = TextUtil.sanitize(importMapActivity.getDisplayName(uri));
        if ( displayName.toLowerCase().endsWith( ".kmz" ) )
        {
            // A kmz file contains information both for calibrating the map and the image itself
            if (importMapActivity.copyUriToMapFile(uri, displayName))
            {   // copy kmz to file
                File mapFolder = importMapActivity.getContext().getFilesDir();
                File kmzFile = new File(mapFolder + "/gpsorienteering/mapids/" + displayName);
                // Extract the map image from the kmz file
                KmlImporter imp = new KmlImporter();
                importMapActivity.importedFileName = imp.extractMapImages( importMapActivity.getContext(), kmzFile, importMapActivity.mapIdPrefix, prefixId );
                kmzFile.delete();
                if ( !importMapActivity.importedFileName.equals( "" ) )
                {
                    // New calibration and map is added. Open the calibration screen.
                    importMapActivity.reloadMaps();
                    importMapActivity.selectedIndex = importMapActivity.indexOfMapFile( importMapActivity.importedFileName );
                    importMapActivity.openCalibration();
                }
            }
        }
        else if ( displayName.toLowerCase().endsWith( ".zip" ) )
        {   // A zip file contains a map image and optionally calibration data
            if ( importMapActivity.copyUriToMapFile( uri, displayName ))
            {   // copy zip to file
                // 1 means exactly one image and one world or kml file, 0 means exactly one image,
                // and -1 means anything else, including an I/O error. Example: two images and one
                // jgw give -1, but all three files are still written.
                int status = -1;
                File mapFolder = importMapActivity.getContext().getFilesDir();
                File zipFile = new File( mapFolder + "/gpsorienteering/mapids/" + displayName );
                // Open and extract to map id folder
                int mapsFound = 0; // Number of map images found and imported to corresponding mapID
                int worldFilesFound = 0;  // Number of world files found and imported to corresponding mapID
                importMapActivity.worldFileName = "";
                importMapActivity.importedFileName = "";
                try
                {
                    File mapFolderPath = importMapActivity.getContext().getFilesDir();
                    File sFile = new File ( mapFolderPath + "/gpsorienteering/mapids" );
                    byte[] buffer = new byte[1024];
                    try ( ZipFile zipContent = new ZipFile( zipFile ) )
                    {
                    Enumeration zipEntries = zipContent.entries();
                    while ( zipEntries.hasMoreElements() == true )
                    {
                        ZipEntry ze = (ZipEntry) zipEntries.nextElement();
                        String filename = ze.getName();
                        // Check if the file is of one of the accepted types
                        String fExt = filename.substring( Math.max( 0, filename.length() - 4 ) ).toLowerCase();
                        if ( fExt.equals( ".kml" ) || fExt.equals( ".jpg" ) || fExt.equals( ".gif" ) ||
                                fExt.equals( ".png" ) || fExt.equals( ".jgw" ) || fExt.equals( ".gfw" ) ||
                                fExt.equals( ".pgw" ))
                        {
                            // Output names never use the entry name, only its extension. Each
                            // image gets a new map name from createMap. Every world or kml file is
                            // written as mapIdPrefix plus extension, so a later one overwrites an
                            // earlier one.
                            String newFileName = importMapActivity.mapIdPrefix;
                            if ( fExt.equals(".jpg") || fExt.equals(".gif") || fExt.equals(".png") )
                            {
                                // Create a new map to add the uncalibrated map image
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( importMapActivity.getContext() );
                                String username = sp.getString("username", "");
                                MapCalibration newMap = new MapCalibration( importMapActivity.getContext() );
                                newFileName = newMap.createMap( importMapActivity.mapIdPrefix, username );
                                importMapActivity.importedFileName = newFileName + fExt;
                                mapsFound++;
                            }
                            if ( fExt.equals(".jgw") || fExt.equals(".gfw") || fExt.equals(".pgw") || fExt.equals(".kml"))
                            {
                                importMapActivity.worldFileName = importMapActivity.mapIdPrefix + fExt;
                                worldFilesFound++;
                            }
                            try ( FileOutputStream fout = new FileOutputStream( sFile + "/" + newFileName + fExt );
                                  InputStream zipInputstream = zipContent.getInputStream( ze ) )
                            {
                            int n;
                            while( (n = zipInputstream.read(buffer) ) != -1 )
                            {
                                fout.write(buffer, 0, n );
                            }
                            }
                        }
                    }
                    // done processing zipped files
                    }
                    if ( mapsFound == 1 && worldFilesFound == 1 ) status = 1;
                    else if ( mapsFound == 1 ) status = 0;
                    else status = -1;
                }
                catch ( IOException e )
                {   // Error during map creation
                    e.printStackTrace();
                    status = -1;
                }

                // Delete the zip-file
                zipFile.delete();
                if ( status == 1 )
                {
                    // Map and world file is imported, process
                    importMapActivity.processImportedFile(importMapActivity.worldFileName, prefixId );
                }
                else if ( status == 0 )
                {
                    // Only map is imported. Ask the user to select a world file to calibrate the map upon
                    importMapActivity.reloadMaps();
                    // selectedIndex points at the new map so a world file picked later calibrates
                    // it.
                    importMapActivity.selectedIndex = importMapActivity.indexOfMapFile( importMapActivity.importedFileName );
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder( importMapActivity.getContext() );
                    aBuilder.setTitle( R.string.calib_file_use );
                    aBuilder.setMessage( R.string.calib_file_msg );
                    aBuilder.setPositiveButton( R.string.select_file, importMapActivity.selectFileListener );
                    aBuilder.setNegativeButton( R.string.skip, importMapActivity.skipListener);
                    aBuilder.show();
                }
                else
                {   // Error during map creation. Reload the mapList
                    importMapActivity.reloadMaps();
                }
            }
        }
        else
        {
            // this is an ordinary image file
            // Create a new map to add the uncalibrated map image to
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(importMapActivity.getContext() );
            String username = sp.getString("username", "");
            MapCalibration newMap = new MapCalibration(importMapActivity.getContext());
            String newFileName = newMap.createMap(importMapActivity.mapIdPrefix, username);
            // ".jpeg" is stored as ".jpg". Otherwise the last four characters are kept as they
            // are. Example: "Forest.JPEG" gives ".jpg" and "AREA.PNG" keeps ".PNG".
            importMapActivity.importedFileName = newFileName + (displayName.toLowerCase().endsWith( "jpeg" ) ? ".jpg" : displayName.substring( Math.max( 0, displayName.length() - 4 ) ) );
            if (importMapActivity.copyUriToMapFile(uri, importMapActivity.importedFileName))
            {
                importMapActivity.reloadMaps();
                importMapActivity.selectedIndex = importMapActivity.indexOfMapFile( importMapActivity.importedFileName );
                AlertDialog.Builder aBuilder = new AlertDialog.Builder( importMapActivity.getContext() );
                aBuilder.setTitle( R.string.calib_file_use );
                aBuilder.setMessage( R.string.calib_file_msg );
                aBuilder.setPositiveButton( R.string.select_file, importMapActivity.selectFileListener );
                aBuilder.setNegativeButton( R.string.skip, importMapActivity.skipListener);
                aBuilder.show();
            }
        }
    }
}
