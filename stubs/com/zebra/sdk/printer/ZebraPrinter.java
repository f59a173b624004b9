// Stand-in for the Zebra printer SDK (not served here).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {
    PrinterStatus getCurrentStatus() throws ConnectionException;

    void sendCommand(String command) throws ConnectionException;
}
