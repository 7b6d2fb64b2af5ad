/*
 * Transfers map, course or result files between two devices over a BluetoothConnectionThread,
 * using a text protocol in which every step waits for an acknowledgement. The receiving side gets
 * "COUNT=n,name" and shows a yes/no dialog, then gets a FILE header with path and size for each
 * file, followed by CONTENT chunks of up to 900 bytes. Each chunk is appended to a temporary
 * BT_receive file and acknowledged. Once n files are complete they are renamed into
 * /gpsorienteering/. The sending side advances one step per incoming ACK in sendNextChunk, using
 * fileIndex, chunkIndex and chunkCount. A CANCEL from the peer, or a write failure on the
 * receiving side, resets both sets of counters through resetTransferState.
 */
package se.branefen.gpsorientering;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.mapimport.AnyFileFilter;
import app.mapimport.GpxFileFilter;
import util.TextUtil;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class BluetoothShareActivity extends AppCompatActivity {

    private Spinner typeSpinner = null;
    String selectedName = null;
    private BluetoothAdapter bluetoothAdapter = null; // Local Bluetooth adapter
    /**
     * Created by startConnection once Bluetooth is enabled; the send paths treat getState() 3 as
     * connected and refuse to write otherwise.
     */
    BluetoothConnectionThread connectionThread = null;
    // Array of filenames, without sufix, and the same as shown in the list
    String[] displayNames;
    // Array of filenames of the files to send
    String [] fileNames;
    // The list showing all files for the selected type
    private ListView fileListView;
    private ArrayAdapter fileListAdapter;

    ProgressDialog progressDialog = null;
    /**
     * Spinner position 0 map, 1 course, 2 result; it picks the folder in loadFileList and the path
     * prefix of FILE headers in sendNextChunk.
     */
    int shareType = -1;
    /** Name of the item currently transfered */
    String selectedItemName = "";
    /** Name of the incoming item */
    String incomingName = "";

    /**
     * Open only while one file's chunks are being sent; closeFileInput closes it and sets it back
     * to null.
     */
    private InputStream fileInputStream = null;
    /** File index in fileNames that is currently transferred */
    int fileIndex = -1;
    /**
     * -1 means the next sendNextChunk call sends a FILE header; 0..chunkCount are content chunks;
     * chunkCount+1 means the current file is finished.
     */
    int chunkIndex = -1;
    /**
     * Index of the last 900-byte chunk of the file being sent, not the number of chunks.
     */
    private int chunkCount = 0;
    String receivedName = "";
    /**
     * -1 while no transfer is accepted, so FILE headers are ignored; COUNT sets it to 0 and each
     * completed file adds one.
     */
    int receivedFileCount = -1;
    /**
     * 0 while CONTENT for the current file is expected, -1 otherwise; CONTENT messages are dropped
     * while it is negative.
     */
    int receiveState = -1;
    int receiveFileSize = 0;
    int expectedFileCount = 0;
    int receivedBytes = 0;
    TextView statusText;
    String receivePath = "";
    /**
     * Relative names of completed files, e.g. "courses/a.gpx"; they are only moved out of their
     * temporary files after the last expected file arrives.
     */
    Vector receivedFiles = new Vector<>();

    /**
     * Passed to the connection thread in startConnection; each listener below holds this activity
     * and reaches its package-visible fields.
     */
    private final Handler handler = new ShareMessageHandler(this);
    AdapterView.OnItemSelectedListener typeSelectedListener = new ShareTypeSelectedListener(this);
    AdapterView.OnItemClickListener fileClickListener = new ShareFileClickListener(this);
    DialogInterface.OnCancelListener cancelListener = new ShareCancelListener(this);
    DialogInterface.OnClickListener sendCancelListener = new SendCancelDialogListener(this);
    DialogInterface.OnClickListener sendConfirmListener = new SendConfirmDialogListener(this);
    DialogInterface.OnClickListener receiveCancelListener = new ReceiveCancelDialogListener(this);
    DialogInterface.OnClickListener receiveConfirmListener = new ReceiveConfirmDialogListener(this);

    /**
     * Rebuilds the visible list for one share type: picks a folder under /gpsorienteering/ on
     * external storage, a filename filter and an empty-list message, then lists, trims, sorts and
     * binds the names. Type 1 keeps the initial gpx filter and no-course message. A value outside
     * 0..2 does the same but lists the bare /gpsorienteering/ folder.
     */
    private void loadFileList(int type) {
        // type: 0=Map, 1=Course, 2=Result
        File sdPath = Environment.getExternalStorageDirectory();
        String path = "/gpsorienteering/";
        FilenameFilter filter = new GpxFileFilter("gpx");
        String strNoFiles = getString(R.string.msg_no_course);
        switch(type) {
            case 0:
                path += "maps";
                filter = new AnyFileFilter("");
                strNoFiles = getString(R.string.msg_no_map);
                break;
            case 1:
                path += "courses";
                break;
            case 2:
                path += "result";
                filter = new GpxFileFilter("gpx");
                strNoFiles = getString(R.string.msg_no_result);
                break;
        }

        File fileListRoot = new File(sdPath + path);
        // File.list returns null when the folder does not exist, which the check below treats like
        // an empty folder.
        String files[] = fileListRoot.list(filter);

        // Display a message if list is empty or the folder is missing
        if (files == null || files.length == 0) {
            // The message becomes a normal row, so it is sorted and clickable like a file name.
            displayNames = new String [] {strNoFiles};
        } else {
            // Remove sufixes to the display names
            displayNames = new String [files.length];
            for ( int i = 0; i < files.length; i++) {
                // Drops the last four characters, e.g. "course.gpx" becomes "course".
                displayNames[i] = files[i].substring(0,files[i].length()-4);
            }
        } // files.length > 0
        // Sort by name
        Arrays.sort(displayNames);

        // Display the file list
        fileListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, displayNames);
        fileListView = (ListView) findViewById(R.id.in);
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(fileClickListener);

    } // End of loadFileList

    /**
     * Writes the text as bytes in the platform default charset; when not connected it only shows a
     * toast, and an empty message sends nothing.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (connectionThread.getState() != 3) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            byte[] send = message.getBytes();
            connectionThread.write(send);
        }
    }

    // Handles a message received from the remote device
    static void handleReceivedMessage(BluetoothShareActivity activity, Message msg) {
        // The buffer may be longer than the message; arg1 holds the number of valid bytes, used
        // both for the string and as the bound for content bytes.
        byte[] readBuf = (byte[]) msg.obj;
        String readMessage = new String(readBuf, 0, msg.arg1);
        // The peer aborted: the dialog is closed and both sending and receiving counters are
        // reset, so later ACK, FILE or CONTENT messages start from a clean state.
        if (readMessage.startsWith("CANCEL")) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.bt_cancel_by_peer), Toast.LENGTH_SHORT).show();
            activity.resetTransferState();
            activity.selectedItemName = "";
        } else if (readMessage.startsWith("ACK ")) {
            // Each ACK moves the sender one step, whatever header text it echoes back.
            activity.sendNextChunk(readMessage);
        } else if (readMessage.startsWith("COUNT")) {
            // Ex. COUNT=2,name
            activity.receivedFileCount = 0;
            activity.receivedFiles.clear();
            activity.receiveState = -1;
            // For "COUNT=2,myCourse" the count is the text between '=' and the first ',' (2), and
            // incomingName is everything after that comma ("myCourse").
            String count = readMessage.substring(readMessage.indexOf('=') + 1, readMessage.indexOf(','));
            activity.incomingName = readMessage.substring(readMessage.indexOf(',') + 1);
            activity.expectedFileCount = Integer.parseInt(count);
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.bt_receive) + " " + activity.incomingName + "?")
                    .setNegativeButton(activity.getString(R.string.no), activity.receiveCancelListener)
                    .setPositiveButton(activity.getString(R.string.yes), activity.receiveConfirmListener).show();
        } else if (readMessage.startsWith("FILE")) {
            // Only accepted after a COUNT and before all expected files have completed.
            if (activity.receivedFileCount >= 0) {
                readMessage.substring(4, 5);
                int sizeIndex = readMessage.indexOf("SIZE=");
                // For "FILE2=maps/myMap.mbtiles SIZE=3076384" the name runs from index 6 up to the
                // space before "SIZE=", giving "maps/myMap.mbtiles".
                activity.receivedName = readMessage.substring(6, sizeIndex - 1);
                // The temporary name keeps only the suffix, e.g. ".../BT_receive.mbtiles", so a
                // file of the expected type lands in /gpsorienteering/ until the final rename.
                activity.receivePath = "/gpsorienteering/BT_receive"
                        + suffixOf(activity.receivedName);
                activity.receiveFileSize = Integer.parseInt(readMessage.substring(sizeIndex + 5));
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                activity.progressDialog.setMessage(activity.getString(R.string.bt_receiving) + " "
                        + activity.incomingName);
                activity.progressDialog.setProgress(0);
                activity.progressDialog.setOnCancelListener(activity.cancelListener);
                activity.progressDialog.show();
                try {
                    File sdPath = Environment.getExternalStorageDirectory();
                    File receiveFile = new File(sdPath + activity.receivePath);
                    // Create an empty temporary file
                    new FileOutputStream(receiveFile).close();
                    activity.receivedBytes = 0;
                } catch (Exception e) {
                    e.getMessage();
                }
                // Set after the header is parsed, so CONTENT arriving before a FILE header is
                // dropped.
                activity.receiveState = 0;
                // Echoes the first five characters, e.g. "ACK FILE2", which makes the sender send
                // its first chunk.
                activity.sendMessage("ACK " + readMessage.substring(0, 5));
            }
        } else if (readMessage.startsWith("CONTENT") && activity.receiveState >= 0) {
            // Ex. CONTENT2.5#900=<bytes>
            int contentStart = readMessage.indexOf('=');
            // In "CONTENT2.5#900=" the size 900 is the text between '#' and the first '='.
            int size = Integer.parseInt(readMessage.substring(readMessage.indexOf('#') + 1, contentStart));
            try {
                File sdPath = Environment.getExternalStorageDirectory();
                File receiveFile = new File(sdPath + activity.receivePath);
                OutputStream out = new FileOutputStream(receiveFile, true);
                // The header is ASCII, so the character index of '=' equals its byte offset, and
                // the payload is copied from the raw bytes rather than the decoded string.
                out.write(readBuf, contentStart + 1, size);
                out.close();
                activity.receivedBytes += size;
                // Both terms get +1 so an empty file does not divide by zero; 900 of 2000 bytes
                // gives 901*100/2001 = 45, and a full file gives exactly 100.
                activity.progressDialog.setProgress((activity.receivedBytes + 1) * 100 / (activity.receiveFileSize + 1));
                // Whole file received
                if (activity.receivedBytes == activity.receiveFileSize) {
                    activity.progressDialog.dismiss();
                    activity.receiveState = -1;
                    activity.receivedFileCount++;
                    activity.receivedFiles.add(activity.receivedName);
                    // All files received, move them from the temporary files
                    if (activity.receivedFileCount >= activity.expectedFileCount) {
                        for (String name : (Vector<String>) activity.receivedFiles) {
                            // Skip names that would leave the app folder
                            if (name.contains("..")) {
                                continue;
                            }
                            File target = new File(sdPath, "/gpsorienteering/" + name);
                            String suffix = suffixOf(name);
                            // Each completed file is moved from its suffix-based temporary file to
                            // /gpsorienteering/ plus its relative name, e.g. "courses/a.gpx".
                            new File(sdPath + "/gpsorienteering/BT_receive" + suffix).renameTo(target);
                        }
                        activity.receivedFiles.clear();
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.bt_received) + " "
                                + TextUtil.courseNameFromFile(activity.receivedName), Toast.LENGTH_SHORT).show();
                        // -1 closes the gate for further FILE headers until the next COUNT, and
                        // the list is reloaded so new files appear.
                        activity.receivedFileCount = -1;
                        activity.loadFileList(activity.shareType);
                    }
                }
                // The ACK echoes the header up to '=', e.g. "ACK CONTENT2.5#900", and is also sent
                // for the chunk that completes a file.
                activity.sendMessage("ACK " + readMessage.substring(0, contentStart));
            } catch (Exception e) {
                e.getMessage();
                // Any write or parse failure aborts the whole transfer on this side and tells the
                // peer with CANCEL.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                activity.resetTransferState();
                activity.receivedFiles.clear();
                activity.sendMessage("CANCEL");
            }
        }
    }

    // The files to send must be sent as fileNames, not displayNames.
    final void sendNextChunk(String message) {
        try {
            // index -1 means start a new file
            // Send first chunk
            if (chunkIndex == -1) {
                String prefix = "FILE" + Integer.toString(fileIndex) + "=";
                // Send file header   Ex. FILE2=maps/myMap.mbtiles SIZE=3076384
                String filePrefix = "";
                switch (shareType) {
                    case 0:
                        filePrefix = "maps/";
                        break;
                    case 1:
                        filePrefix = "courses/";
                        break;
                    case 2:
                        filePrefix = "result/";
                        break;
                }
                String fileToSend = filePrefix + fileNames[fileIndex];
                message = prefix + fileToSend;
                File sdPath = Environment.getExternalStorageDirectory();
                File mapFile01 = new File(sdPath + "/gpsorienteering/" + fileToSend);
                // SIZE is the file length in bytes, which the receiver compares with the bytes it
                // has written to detect the end of the file.
                message = message + " SIZE=" + Long.toString(mapFile01.length()); // Bytes !!!
                sendMessage(message);
                chunkIndex = 0; // start with content 0
                // Open the file for reading
                fileInputStream = new FileInputStream(mapFile01);
                // Divide into chunks of 900 bytes
                // chunkCount is the index of the last chunk, which may be partly filled
                chunkCount = (int) ((mapFile01.length() - 1) / 900L);

           // It's not the first chunk
            } else {
                byte[] content = new byte[900];
                // Set before the chunk is sent; with chunkCount 2, chunks 0, 1 and 2 show 33, 66
                // and 100.
                progressDialog.setProgress((100*(chunkIndex+1)/(chunkCount+1)));
                if (chunkIndex <= chunkCount) {
                    // read returns -1 at end of file; that case is turned into an empty chunk so
                    // the header still states size 0.
                    int size = fileInputStream.read(content);
                    if (size < 0) size = 0;
                    // The header length is counted in bytes, e.g. "CONTENT0.1#900=", so the
                    // payload starts right after it in the combined array.
                    int lengthOfPrefix = ("CONTENT" + Integer.toString(fileIndex) + "." + Integer.toString(chunkIndex) + "#" + Integer.toString(size) + "=").getBytes().length;
                    byte[] header = ("CONTENT" + Integer.toString(fileIndex) + "." + Integer.toString(chunkIndex) + "#" + Integer.toString(size) + "=").getBytes();
                    byte[] bytes = new byte[size + lengthOfPrefix];
                    System.arraycopy(header, 0, bytes, 0, lengthOfPrefix);
                    System.arraycopy(content, 0, bytes, lengthOfPrefix, size);

                    // Check that we're actually connected before trying anything
                    if (connectionThread.getState() != 3) {
                        Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                    } else {
                        // Check that there's actually something to send
                        if (bytes.length > 0) {
                            connectionThread.write(bytes);
                        }
                    }
                    chunkIndex++;

                    // All chunks sent
                } else {
                    // Reached on the ACK of the last chunk; the next file's header goes out in
                    // this same step without waiting for another ACK.
                    closeFileInput();
                    chunkIndex = -1;
                    fileIndex++;
                    if (fileIndex < fileNames.length) {
                        sendNextChunk(message);
                        // All files sent
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.bt_sent) + " " + selectedItemName, Toast.LENGTH_SHORT).show();
                        // -1 marks that no sending transfer is in progress.
                        fileIndex = -1;
                        progressDialog.dismiss();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure only the input stream is closed; the index fields keep their values until
            // resetTransferState or the confirm listener resets them.
            closeFileInput();
        }
    }

    /**
     * Static wrappers give the package's listener classes access to the private loadFileList and
     * sendMessage.
     */
    static void reloadFileList(BluetoothShareActivity activity, int type) {
        activity.loadFileList(type);
    }

    static void transmit(BluetoothShareActivity activity, String message) {
        activity.sendMessage(message);
    }

    private void startConnection() {
        connectionThread = new BluetoothConnectionThread(handler);
    }

    // Ask whether the selected item should be sent
    static void showSendConfirmDialog(BluetoothShareActivity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.bt_transfer_item) + " " + activity.selectedItemName + "?")
                .setNegativeButton(activity.getString(R.string.no), activity.sendCancelListener)
                .setPositiveButton(activity.getString(R.string.yes), activity.sendConfirmListener).show();
    }

    /**
     * Resets both the sending (fileIndex, chunkIndex) and the receiving (receivedFileCount,
     * receiveState) side; receivedFiles is cleared by callers where needed.
     */
    final void resetTransferState() {
        fileIndex = -1;
        chunkIndex = -1;
        receivedFileCount = -1;
        receiveState = -1;
        closeFileInput();
    }

    private void closeFileInput() {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileInputStream = null;
        }
    }

    private static String suffixOf(String name) {
        // Takes everything from the last dot, e.g. "maps/myMap.mbtiles" gives ".mbtiles"; a name
        // without a dot gives "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Sets the sender to its first file and returns the value that was set.
     */
    static int startAtFirstFile(BluetoothShareActivity activity) {
        activity.fileIndex = 0;
        return 0;
    }

    static int resetChunkIndex(BluetoothShareActivity activity) {
        activity.chunkIndex = -1;
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the scan menu item and 2 from the enable request in onStart.
        switch (requestCode) {
            case 1:
                // Device chosen to connect to
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras() .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    // Requires connectionThread from startConnection, which runs in onStart once
                    // Bluetooth is on.
                    connectionThread.connect(device);
                }
                break;

            case 2:
                // Request to enable Bluetooth returned
                if (resultCode == Activity.RESULT_OK) {
                    // Activity results arrive before onResume, so the new thread is started there
                    // in the same return to the foreground.
                    startConnection();
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_share);

        ActionBar ab = getSupportActionBar();
        ab.show();
        ab.setDisplayOptions(1, 1);
        ab.setDisplayOptions(2, 2);

        statusText = (TextView) findViewById(R.id.bluetooth_status);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // finish() inside onCreate skips onStart, which uses bluetoothAdapter without a null
        // check.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Set up selector for type
        typeSpinner = (Spinner) findViewById(R.id.share_type);

        // Create an ArrayAdapter using a simple spinner layout and the type names
        String[] typeArray = new String[]{getString(R.string.type_map),
                getString(R.string.type_course),
                getString(R.string.type_result)
        };
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                typeArray);
        // Specify the layout to use when the list of choices appears
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(typeSelectedListener);
        // Set:  1=Course
        shareType = 1;
        typeSpinner.setSelection(shareType);

        loadFileList(shareType);

    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the connection thread when the activity is destroyed.
        if (connectionThread != null) connectionThread.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent;
        switch (item.getItemId()) {
            case R.id.scan:
                // Launch the device list to see devices and do scan
                serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
                // Request code 1 routes the picker's result to the connect branch of
                // onActivityResult.
                startActivityForResult(serverIntent, 1);
                return true;

            case R.id.discoverable:
                // Ensure this device is discoverable by others
                if (bluetoothAdapter.getScanMode() !=
                                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    // The platform reads this duration in seconds, so discoverability is requested
                    // for five minutes.
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivity(discoverableIntent);
                }
                return true;
        }
        return false;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        if (connectionThread != null) {
            // The thread is only started when getState() returns 0, so a repeated resume does not
            // start it twice.
            if (connectionThread.getState() == 0) {
                connectionThread.start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If Bluetooth is off, the connection is set up later from onActivityResult with request
        // code 2; otherwise a thread is created once and kept across restarts.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
            // Otherwise, setup the session
        } else {
            if (connectionThread == null) startConnection();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
