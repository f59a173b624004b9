/*
 * Robolectric tests that launch MainActivity and check its behaviour through shadows: its WebView
 * setup, its runtime permission requests, its answers to page permission requests, label printing
 * on the Sunmi print service and over a Zebra Bluetooth connection, its ZPL and line-splitting
 * helpers, the paired-printer lookup and the update download. Before each test a logging
 * PrinterService is registered for the print-service intent, so the activity's bind receives it.
 * Tests then go through launch(), which runs the activity to resumed and drains the main looper so
 * that posted work, such as the service connection callback, has run. Printer output is checked as
 * the ordered log messages under the tags "SunmiPrinter" and "ZebraPrinter".
 */
package com.zalreren.previewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import woyou.aidlservice.jiuiv5.PrinterService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name of the print service; with the suffix ".IWoyouService" added, it is also the
     * bind action.
     */
    private static final String PRINT_SERVICE = "woyou.aidlservice.jiuiv5";

    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void bindPrintService() {
        // JUnit makes a new test instance for each test, so app and controller never carry over
        // between tests.
        app = RuntimeEnvironment.getApplication();
        // The device's print service, bound for the intent that MainActivity binds
        Intent intent = new Intent(PRINT_SERVICE + ".IWoyouService").setPackage(PRINT_SERVICE);
        // The PrinterService object becomes the binder handed to the activity's service
        // connection, so each call the activity makes on it is logged under SunmiPrinter.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PRINT_SERVICE, "PrinterService"), new PrinterService());
    }

    private MainActivity launch() {
        // setup() drives create, start, postCreate, resume and visible; controller is kept so that
        // a test can later destroy this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks posted to the main looper, such as the service connection callback, before
        // any assertion looks at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity.WebAppInterface bridge(MainActivity activity) {
        // Returns the object the activity registered with addJavascriptInterface under "Android";
        // the cast throws ClassCastException if another type was registered there.
        return (MainActivity.WebAppInterface) shadowOf(activity.myWeb).getJavascriptInterface("Android");
    }

    /**
     * Returns the messages logged under tag in order, so a whole call sequence can be compared
     * with one assertEquals.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void launchLoadsWebAppWithBridgeAndAsksPermissions() {
        // An installed package named like the print service lets the activity read its version;
        // launch logs versionName and versionCode as "2.1 (Code: 21)".
        PackageInfo service = new PackageInfo();
        service.packageName = PRINT_SERVICE;
        service.versionName = "2.1";
        service.versionCode = 21;
        shadowOf(app.getPackageManager()).installPackage(service);

        MainActivity activity = launch();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(activity.myWeb.getSettings().getJavaScriptEnabled());
        assertTrue(activity.myWeb.getSettings().getDomStorageEnabled());
        assertEquals("https://webapp.example/", shadowOf(activity.myWeb).getLastLoadedUrl());
        assertTrue(bridge(activity) instanceof MainActivity.WebAppInterface);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Order matters in this comparison: camera, then Bluetooth connect, then scan, all in a
        // single request.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN), Arrays.asList(request.requestedPermissions));
        assertTrue(logged("MainActivity").contains("Sunmi Print Service Version: 2.1 (Code: 21)"));
    }

    @Test
    public void onlyPermissionsNotGrantedAreAsked() {
        // With two of the three permissions granted, only BLUETOOTH_CONNECT is asked for; once it
        // is granted too, a fresh launch asks nothing, so no request is recorded.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN);
        ShadowActivity.PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionShowsToast() {
        // Only the denied entry gives a toast, named by its permission; the granted CAMERA adds
        // none, so the count is 1.
        launch().onRequestPermissionsResult(1,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Permission denied for: android.permission.BLUETOOTH_SCAN",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageGetsCameraButNothingElse() {
        // Each request built below is answered at once through grant or deny, and both record
        // their answer into answers in order.
        WebChromeClient client = shadowOf(launch().myWeb).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Audio plus video is granted with both resources, audio included; audio alone is denied.
        String[][] requests = {
                {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE},
                {PermissionRequest.RESOURCE_AUDIO_CAPTURE}};
        for (String[] resources : requests) {
            client.onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse("https://webapp.example/");
                }

                @Override
                public String[] getResources() {
                    return resources;
                }

                @Override
                public void grant(String[] granted) {
                    answers.add("grant " + String.join(",", granted));
                }

                @Override
                public void deny() {
                    answers.add("deny");
                }
            });
        }
        assertEquals(Arrays.asList("grant " + String.join(",", requests[0]), "deny"), answers);
    }

    @Test
    public void sunmiLabelReachesPrintService() {
        // Entries are read in order. The title sets size 30, alignment 1 and bold 1 (raw bytes
        // ending 01). The note has an empty value and prints nothing at all, not even a size. The
        // barcode gets size 24 and its five fields in order. The price sets size 20, alignment 2
        // and bold 0 (ending 00). Three line feeds end the label.
        bridge(launch()).sunmiPrintLabel("["
                + "{key:'title',value:'Hello',alignment:1,bold:1,fontSize:30},"
                + "{key:'note',value:'',alignment:0,bold:0,fontSize:20},"
                + "{key:'barcode',value:'12345',symbology:8,height:60,width:2,textPosition:2},"
                + "{key:'price',value:'9.99',alignment:2,bold:0,fontSize:20}]");

        assertEquals(Arrays.asList("printerInit", "setFontSize 30.0", "setAlignment 1", "sendRAWData 1B4501",
                "printText Hello", "setFontSize 24.0", "printBarCode 12345 8 60 2 2", "setFontSize 20.0",
                "setAlignment 2", "sendRAWData 1B4500", "printText 9.99", "lineWrap 3"), logged("SunmiPrinter"));
    }

    @Test
    public void sunmiLabelThatCannotBeReadShowsPrintFailed() {
        // An entry without alignment and bold stops the label right after printerInit, and a
        // "Print failed" toast is shown.
        bridge(launch()).sunmiPrintLabel("[{key:'title',value:'Hello',fontSize:30}]");

        assertEquals(Arrays.asList("printerInit"), logged("SunmiPrinter"));
        assertEquals("Print failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingUnbindsPrintService() {
        launch();
        // Destroying the activity must unbind the single print-service connection it made.
        controller.destroy();

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void zebraLabelIsSentAsOneZplLabel() {
        // Passing a MAC address as the second argument sends the label to the Zebra printer as one
        // ^XA...^XZ string.
        bridge(launch()).sunmiPrintLabel("["
                + "{key:'name',value:'abc 123',fontSize:30},"
                + "{key:'date',value:'2024',fontSize:20},"
                + "{key:'barcode',value:'12345',symbology:8,height:50,width:2,textPosition:2}]",
                "00:11:22:33:44:55");

        // 'abc 123' comes out as '123 cba' while '2024' is unchanged: letters are reversed and
        // digit runs keep their order. Font size 30 gives 28-dot characters and 20 gives 18. Each
        // ^TB box is 470 wide and that size plus 100 high (128, 118). The barcode is 100 high
        // although its entry says 50.
        assertEquals(Arrays.asList("^XA^CI28"
                + "^FO170,30^A0N,28,28^TBN,470,128^FD123 cba^FS"
                + "^FO175,120^A0N,18,18^TBN,470,118^FD2024^FS"
                + "^FO170,80^BCN,100,Y,N,N^FD12345^FS^XZ"), logged("ZebraPrinter"));
    }

    @Test
    public void zebraSendsNothingWithoutPrinterOrLabel() {
        MainActivity.WebAppInterface bridge = bridge(launch());
        // Nothing is written for a printer name that is not a Bluetooth address, nor for an empty
        // label array.
        bridge.sunmiPrintLabel("[{key:'name',value:'abc',fontSize:30}]", "StorePrinter");
        bridge.sunmiPrintLabel("[]", "00:11:22:33:44:55");

        assertTrue(logged("ZebraPrinter").isEmpty());
    }

    @Test
    public void zplBlocksKeepWordsWhole() {
        // The input is fed reversed. Reading each expected block backwards gives "alpha beta
        // gamma", "delta epsilon" and "zeta eta theta", and each of these goes past 12 characters
        // only with its last word.
        String reversed = new StringBuilder("alpha beta gamma delta epsilon zeta eta theta").reverse().toString();

        // 10 and 20 are the first ^FO position. 8 is both the character size and the downward step
        // (20, 28, 36). 0 is the ^TB width, and 108 is 8 plus 100.
        assertEquals("^FO10,20^A0N,8,8^TBN,0,108^FDammag ateb ahpla^FS"
                + "^FO10,28^A0N,8,8^TBN,0,108^FDnolispe atled^FS"
                + "^FO10,36^A0N,8,8^TBN,0,108^FDateht ate atez^FS",
                MainActivity.splitTextToZPLBlocks(reversed, 12, 10, 20, 8, 0));
    }

    @Test
    public void linesStayWithinMaximumAndStartWithAWord() {
        // Lines are at most 5 characters long ("ab cd" fits exactly), except for one word longer
        // than that, which stays whole on its own line.
        assertEquals(Arrays.asList("aaa", "bb"), Arrays.asList(MainActivity.splitTextToLines("aaa bb", 5)));
        assertEquals(Arrays.asList("abcdefgh", "ij"), Arrays.asList(MainActivity.splitTextToLines("abcdefgh ij", 5)));
        assertEquals(Arrays.asList("ab cd"), Arrays.asList(MainActivity.splitTextToLines("ab cd", 5)));
    }

    @Test
    public void pageFindsPairedStorePrinter() {
        // The BluetoothHelper interface reports only the address of the bonded device named
        // StorePrinter; with the adapter off it returns an empty string.
        MainActivity.BluetoothHelper helper = (MainActivity.BluetoothHelper)
                shadowOf(launch().myWeb).getJavascriptInterface("BluetoothHelper");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(other).setName("Other");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("StorePrinter");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(other, printer)));

        adapter.setEnabled(true);
        assertEquals("00:11:22:33:44:66", helper.getPairedDevices());
        adapter.setEnabled(false);
        assertEquals("", helper.getPairedDevices());
    }

    @Test
    public void updateIsDownloadedThenInstalled() {
        MainActivity activity = launch();
        bridge(activity).startApplicationUpdate();

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        // A query with no filter lists every download; only one was enqueued, so the first row
        // holds its id.
        Cursor enqueued = manager.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(Uri.parse("https://updates.example/app.apk"), shadowOf(request).getUri());
        // The file goes to a path ending in Download/update.apk, and the notification stays
        // visible after completion.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/update.apk"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());

        // Marking the download successful and broadcasting its id lets the activity's receiver
        // start the installer.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcast delivery is posted to the main looper, so the looper must be drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        // The installer is a VIEW intent with the APK MIME type on the downloaded file's URI;
        // afterwards no receiver is left registered.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(manager.getUriForDownloadedFile(id), installer.getData());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
