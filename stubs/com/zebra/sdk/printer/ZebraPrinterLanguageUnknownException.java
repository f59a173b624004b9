// Stand-in for the Zebra printer SDK (not served here).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
