// Stand-in for the Zebra printer SDK (not served here).
package com.zebra.sdk.printer;

public class PrinterStatus {
    public final boolean isReadyToPrint;

    PrinterStatus(boolean isReadyToPrint) {
        this.isReadyToPrint = isReadyToPrint;
    }
}
