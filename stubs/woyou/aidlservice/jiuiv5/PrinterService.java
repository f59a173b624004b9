// Stand-in for the print service of a Sunmi device (not available here): there is no printer,
// so it logs each call and its arguments (tag "SunmiPrinter", raw bytes in hex).
package woyou.aidlservice.jiuiv5;

import android.util.Log;

public class PrinterService extends IWoyouService.Stub {
    private static void log(String call) {
        Log.i("SunmiPrinter", call);
    }

    @Override
    public void printerInit(ICallback callback) {
        log("printerInit");
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        log("lineWrap " + n);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        log("sendRAWData " + hex);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        log("setAlignment " + alignment);
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) {
        log("setFontSize " + fontSize);
    }

    @Override
    public void printText(String text, ICallback callback) {
        log("printText " + text);
    }

    @Override
    public void printBarCode(String data, int symbology, int height, int width, int textPosition,
                             ICallback callback) {
        log("printBarCode " + data + " " + symbology + " " + height + " " + width + " " + textPosition);
    }
}
