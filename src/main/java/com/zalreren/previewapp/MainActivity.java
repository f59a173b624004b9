/*
 * Hosts a full-screen WebView that loads a remote web app and gives its JavaScript native
 * printing, Bluetooth printer lookup and self-update through two bridge objects, "Android" and
 * "BluetoothHelper". onCreate sets up the WebView, binds to the IWoyouService print service and
 * asks for camera and Bluetooth permissions. The bound service lives in woyouService between the
 * connect and disconnect callbacks, and the print paths check it for null first. Label data
 * arrives from JavaScript as a JSON array of entries told apart by "key": the one-argument print
 * call renders them through the bound service, while the two-argument call builds a ZPL string and
 * sends it to a Bluetooth printer through the Zebra SDK. The update call downloads an APK with
 * DownloadManager and starts the installer once that download completes.
 */
package com.zalreren.previewapp;

import android.Manifest;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code used both for the batched permission request and for the check in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    WebView myWeb;
    /**
     * Completion receiver of the pending update download. It is set when a download is queued and
     * cleared once it fires, so onDestroy only unregisters one that is still registered.
     */
    private BroadcastReceiver updateReceiver;


    /**
     * Binder proxy for the print service. It is null until onServiceConnected runs and null again
     * after a disconnect, which is why every print path checks it first.
     */
    private IWoyouService woyouService;
    private ServiceConnection connService =  new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService =  null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder in the generated AIDL proxy so that the print
            // methods can be called on it.
            woyouService = IWoyouService.Stub.asInterface(service);
            Log.d("MainActivity", "Service connected");
            // Looks up the installed service package only to log its version. A missing package is
            // logged and not rethrown.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("woyou.aidlservice.jiuiv5", 0);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;
                Log.i("MainActivity", "Sunmi Print Service Version: " + versionName + " (Code: " + versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MainActivity", "Sunmi Print Service is not installed on this device.");
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        WebView.setWebContentsDebuggingEnabled(true);
        setContentView(R.layout.activity_main);


        myWeb = findViewById(R.id.webview);

        WebSettings webSettings = myWeb.getSettings();
        // JavaScript must be on for the bridge objects added below to be callable. DOM storage
        // gives the page localStorage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        // Set WebViewClient to open links within the WebView
        myWeb.setWebViewClient(new WebViewClient());

        // If video capture is among the requested resources, the whole resource array is granted,
        // so an audio request made together with video also passes. Any request without video is
        // denied.
        myWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    if (request.getResources() != null) {
                        for (String resource : request.getResources()) {
                            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                                request.grant(request.getResources());
                                return;
                            }
                        }
                    }
                    request.deny();
                });
            }
        });
        // Each object becomes a page global of that name, for example
        // window.Android.sunmiPrintLabel(json). Only methods marked @JavascriptInterface are
        // reachable from the page.
        myWeb.addJavascriptInterface(new WebAppInterface(this), "Android");
        myWeb.addJavascriptInterface(new BluetoothHelper(), "BluetoothHelper");
        // Load the URL
        myWeb.loadUrl("https://webapp.example/");

        // Service intents must name their package explicitly, so the package is set along with the
        // AIDL action. BIND_AUTO_CREATE starts the service if it is not running, and the binder
        // arrives in connService.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        bindService(intent, this.connService, Context.BIND_AUTO_CREATE);

        // loadUrl returns before the page finishes loading, so the page may start while the
        // permission dialog is still open.
        checkAndRequestPermissions();
    }

    /**
     * Collects only the permissions not yet granted and asks for them in a single dialog. When all
     * three are already held, no request is made.
     */
    private void checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denials are only reported, with one toast per permission; nothing is retried here. A
        // cancelled request can arrive with empty arrays, and then the loop does nothing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Tell the user which permission was denied
                    Toast.makeText(this, "Permission denied for: " + permissions[i], Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Methods exposed to the page as window.Android. mContext is the activity and is used for
     * toasts.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Parses the JSON and prints it through the bound service on the calling thread. Malformed
         * JSON, a payload that is not an array, or any exception that escapes printing ends in a
         * log entry and a toast.
         */
        @JavascriptInterface
        public void sunmiPrintLabel(String labelJson) {
            try {
                JSONArray labelData = new JSONArray(labelJson);
                printLabelWithSunmi(labelData);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("sunmiPrintLabel", "Failed to parse label data: " + e.getMessage());
                Toast.makeText(mContext, "Print failed", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * JavaScript calls with two arguments reach this overload, because the bridge picks the
         * overload by argument count. An empty array prints nothing. Failures here are only
         * logged, with no toast.
         */
        @JavascriptInterface
        public void sunmiPrintLabel(String labelJson, String macAddress) {
            try {
                JSONArray labelData = new JSONArray(labelJson);

                if (labelData.length() > 0) {
                    ZebraPrinterHelper zebraPrinterHelper = new ZebraPrinterHelper();
                    zebraPrinterHelper.printLabelWithZebra(labelData, macAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("sunmiPrintLabel", "Failed to parse label data: " + e.getMessage());
            }
        }


        /**
         * Only queues the download. Installation happens later, in the receiver that
         * downloadAndInstallApk registers.
         */
        @JavascriptInterface
        public void startApplicationUpdate() {
            String apkUrl = "https://updates.example/app.apk";
            downloadAndInstallApk(apkUrl);
        }

    }

    /**
     * Exposed as window.BluetoothHelper so that the page can find the address it passes to the
     * two-argument sunmiPrintLabel.
     */
    public class BluetoothHelper {

        /**
         * Returns the MAC address of the first bonded device whose name is exactly "StorePrinter",
         * in the set's iteration order. It returns an empty string when Bluetooth is absent or
         * off, nothing is paired, or no name matches. Only paired devices are checked; no
         * discovery is started.
         */
        @JavascriptInterface
        public String getPairedDevices() {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        String name = device.getName();
                        String macAddress = device.getAddress();
                        if("StorePrinter".equals(name)){
                            return macAddress;
                        }
                    }
                } else  {
                    System.out.println("No paired devices found.");
                }
            } else {
                System.out.println("Bluetooth is disabled or not available.");
            }
            return "";
        }

    }

    /**
     * Opens a new Bluetooth connection for each print and closes it in finally, so no printer
     * connection outlives a call.
     */
    public class ZebraPrinterHelper {

        public void printLabelWithZebra(JSONArray labelData, String macAddress) {
            Connection printerConnection = null;
            try {

                // open() blocks until the link is up or throws ConnectionException, which is
                // caught below; the finally block still runs.
                printerConnection = new BluetoothConnection(macAddress);
                printerConnection.open();

                // getInstance queries the printer over the open connection to pick its command
                // language. An unrecognised language throws ZebraPrinterLanguageUnknownException.
                ZebraPrinter printer = ZebraPrinterFactory.getInstance(printerConnection);

                // The label is sent only when the status reports ready to print. Otherwise nothing
                // is sent, and the connection is still closed.
                if (printer != null && printer.getCurrentStatus().isReadyToPrint) {
                    sendLabelDataToPrinter(printer, labelData);
                } else {
                    System.out.println("Printer is not ready or there is an issue with the connection.");
                }
            } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
            } finally {
                if (printerConnection != null) {
                    try {
                        printerConnection.close();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Builds one ZPL label between ^XA and ^XZ, with ^CI28 selecting UTF-8, and sends it in a
         * single sendCommand call. y is the running vertical position in dots. Text entries
         * advance it and barcodes do not, so an entry that follows a barcode starts at the
         * barcode's y.
         */
        private void sendLabelDataToPrinter(ZebraPrinter printer, JSONArray labelData)
        {
            try {

                int y = 30;

                StringBuilder text = new StringBuilder();

                text.append("^XA^CI28" );

                for (int i = 0; i < labelData.length(); i++) {
                    JSONObject labelObject = labelData.getJSONObject(i);
                    String key = labelObject.getString("key");
                    if (key.equals("barcode")) {

                        String barcode = labelObject.getString("value");
                        int symbology = labelObject.getInt("symbology");
                        int height = labelObject.getInt("height");
                        int width = labelObject.getInt("width");

                        // Code 128 field at x 170 with the interpretation line printed below it.
                        // The bar height is doubled, so height 50 gives ^BCN,100,Y,N,N. A missing
                        // symbology, height or width field throws JSONException before this point,
                        // and the whole label is dropped.
                        text.append("^FO170,"
                                + y + "^BCN,"
                                + height * 2 + ",Y,N,N^FD"
                                + barcode + "^FS"
                        );
                    } else {
                        // Newlines become spaces because splitTextToZPLBlocks only breaks lines at
                        // spaces.
                        String textToPrint = labelObject.getString("value").replace("\n", " ");
                        int fontSize = labelObject.getInt("fontSize");
                        String splitText;

                        // Copies the text while reversing each run of digits, and the final
                        // reverse then flips the whole string. Letters end up in reverse order
                        // while numbers keep their digit order: "ab 12" becomes "ab 21" in the
                        // loop and "12 ba" after the final reverse.
                        StringBuilder reversedText = new StringBuilder();

                        Pattern numericPattern = Pattern.compile("\\d+");
                        Matcher matcher = numericPattern.matcher(textToPrint);

                        int lastEnd = 0;

                        while (matcher.find()) {
                            if (matcher.start() > lastEnd) {
                                reversedText.append(textToPrint.substring(lastEnd, matcher.start()));
                            }

                            reversedText.append(new StringBuilder(matcher.group()).reverse());
                            lastEnd = matcher.end();
                        }

                        // Copies the non-digit tail after the last number. Text with no digits is
                        // copied whole and simply reversed.
                        if (lastEnd < textToPrint.length()) {
                            reversedText.append(textToPrint.substring(lastEnd));
                        }
                        String finalText = reversedText.reverse().toString();
                        // Entries keyed "date" go 60 dots lower and at x 175 instead of 170. Both
                        // cases split at 50 characters and use fontSize minus 2.
                        if(key.equals("date")){
                            splitText = splitTextToZPLBlocks(finalText, 50, 175, y + 60, fontSize - 2, 470);
                        }else {
                            splitText = splitTextToZPLBlocks(finalText, 50, 170, y, fontSize - 2, 470);
                        }
                        text.append(splitText);
                        // Advances one fontSize for each started block of 30 characters: 65
                        // characters at fontSize 24 give (65/30 + 1) * 24 = 72 dots.
                        y += ((finalText.length() / 30) + 1) * fontSize; // Adjust Y position

                    }
                }

                text.append("^XZ" );
                // A JSON error on any entry throws before this line, so a partly built label is
                // never sent.
                printer.sendCommand(text.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ZebraPrinter", "Failed to send label data: " + e.getMessage());
            }
        }
    }

    /**
     * Saves the file as update.apk in the app's external Downloads directory, with a notification
     * that stays after completion. It then registers a receiver that ignores other download ids,
     * passes the file's URI to installApk and unregisters itself.
     */
    public void downloadAndInstallApk(String apkUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("Downloading Update");
        request.setDescription("Downloading new version of the app.");
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "update.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);

        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                Uri uriForDownloadedFile = manager.getUriForDownloadedFile(downloadId);

                installApk(uriForDownloadedFile);

                // Clearing the field keeps onDestroy from unregistering the same receiver a second
                // time, which would throw IllegalArgumentException.
                unregisterReceiver(this);
                updateReceiver = null;
            }
        };

        updateReceiver = onComplete;
        // The filter matches completion broadcasts for every download, which is why the id check
        // comes first.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * NEW_TASK and read-URI permission let whichever activity handles the APK MIME type open the
     * content URI.
     */
    private void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    /**
     * Resets the printer, sets alignment 0, prints the text plus a newline and feeds three lines.
     * It shows a toast instead when the service is unbound or a remote call fails.
     */
    private void printText(String text) {
        if (woyouService == null) {
            Toast.makeText(this, "Printer service not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            woyouService.printerInit(null);
            woyouService.setAlignment(0, null);

            woyouService.printText(text + "\n", null);
            woyouService.lineWrap(3, null);
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, "Print failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Greedy word wrap on single spaces. With a limit of 5, "ab cd efg" gives "ab cd" (2+1+2 = 5
     * fits) and "efg". A word longer than the limit gets its own line uncut, and empty input
     * returns an empty array.
     */
    public static String[] splitTextToLines(String text, int maxCharsPerLine) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (currentLine.length() > 0 && currentLine.length() + 1 + word.length() > maxCharsPerLine) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder();
            }

            if (currentLine.length() > 0) {
                currentLine.append(" ");
            }

            currentLine.append(word);
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Receives text in printed order; readingText re-reverses it, breaks are found there, and each
     * chunk is copied from the mirrored range of text. A cut inside a word moves forward to the
     * next space or to the end, so lines can exceed the limit. The rotation argument is written as
     * the ^TB block width, with block height fontSize + 100.
     */
    public static String splitTextToZPLBlocks(String text, int maxCharsPerLine, int xPosition, int startYPosition, int fontSize, int rotation) {
        List<String> lines = new ArrayList<>();

        int start = 0;
        boolean firstLineCut = false;
        String readingText = new StringBuilder(text).reverse().toString();

        // Example: readingText "aaaa bbbb cc" (text "cc bbbb aaaa") with a limit of 5. end moves
        // from 5 to the space at 9, giving text[3,12) = "bbbb aaaa". Then start is 10 and the next
        // pass takes text[0,3) = "cc ", trimmed to "cc". When no space follows, both lookups
        // return -1 and the rest of the text becomes the line.
        while (start < text.length()) {
            int end = Math.min(start + maxCharsPerLine, text.length());

            if (end < text.length() && readingText.charAt(end) != ' ') {

                int nextSpaceIndex = readingText.indexOf(' ', end);
                if (nextSpaceIndex > start) {
                    end = nextSpaceIndex;
                } else {
                    end = readingText.indexOf(' ', end);
                    if (end == -1) {
                        end = text.length();
                    }
                }
            }

            // Lines are cut from the end of the text, which is stored reversed
            String reverseText;
            if (!firstLineCut) {
                reverseText = text
                        .substring(text.length() - end, text.length() - start + (firstLineCut ? 1 : 0))
                        .trim();
                firstLineCut = true;
            } else {

                reverseText = text
                        .substring(text.length() - end, text.length() - start + (firstLineCut ? 1 : 0))
                        .trim();
            }

            // Inserting at the front and then reading from the last index emits lines in the order
            // they were cut, with the first at startYPosition.
            lines.add(0, reverseText);

            start = end + 1;
        }
        StringBuilder result = new StringBuilder();
        int currentYPosition = startYPosition;

        for (int i = lines.size() - 1; i >= 0; i--) {
            result.append("^FO" + xPosition + "," + currentYPosition + "^A0N," + fontSize + "," + fontSize + "^TBN,"+ rotation + "," + (fontSize + 100) + "^FD"+ lines.get(i) + "^FS");

            currentYPosition += fontSize;
        }

        return result.toString();
    }


    /**
     * Prints entries in array order after a single printerInit, skips entries whose value is
     * missing or empty, and feeds three lines at the end. A RemoteException or a missing field
     * stops the loop, so earlier entries have already printed when the toast appears.
     */
    private void printLabelWithSunmi(JSONArray labelData) {
        if (woyouService == null) {
            Toast.makeText(this, "Printer service not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {

            woyouService.printerInit(null);

            for (int i = 0; i < labelData.length(); i++) {
                JSONObject labelObject = labelData.getJSONObject(i);
                if (!labelObject.has("value") || labelObject.getString("value").isEmpty()) {
                    continue;
                }
                String key = labelObject.getString("key");
                // Font size 24 is set before each barcode. The other fields go straight to
                // printBarCode.
                if (key.equals("barcode")) {

                    String barcode = labelObject.getString("value");
                    int symbology = labelObject.getInt("symbology");
                    int height = labelObject.getInt("height");
                    int width = labelObject.getInt("width");
                    int textPosition = labelObject.getInt("textPosition");

                    woyouService.setFontSize(24, null);
                    woyouService.printBarCode(barcode, symbology, height, width, textPosition, null);

                } else {
                    String textToPrint = labelObject.getString("value");
                    int align = labelObject.getInt("alignment");
                    int bold = labelObject.getInt("bold");
                    int fontSize = labelObject.getInt("fontSize");

                    woyouService.setFontSize(fontSize, null);
                    woyouService.setAlignment(align, null);

                    // Sends one of two raw byte sequences before each text entry: the 0x01 form
                    // only when bold is exactly 1, and the 0x00 form otherwise, so an earlier
                    // entry's setting never carries over.
                    if (bold == 1) {
                        woyouService.sendRAWData(new byte[] {0x1B, 0x45, 0x01}, null);
                    } else {
                        woyouService.sendRAWData(new byte[] {0x1B, 0x45, 0x00}, null);
                    }

                    // No newline is appended; any line break has to come from the text itself.
                    woyouService.printText(textToPrint, null);

                }
            }

            woyouService.lineWrap(3, null);
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
            Log.e("", "NOT WORKING");
            Toast.makeText(this, "Print failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the service bound in onCreate, and unregisters the update receiver only if a
        // download is still pending.
        unbindService(connService);
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

}
