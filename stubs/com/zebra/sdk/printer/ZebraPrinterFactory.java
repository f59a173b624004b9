// Stand-in for the Zebra printer SDK (not served here): a printer that is ready while its
// connection is open and hands each command to the connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new ZebraPrinter() {
            @Override
            public PrinterStatus getCurrentStatus() {
                return new PrinterStatus(connection.isConnected());
            }

            @Override
            public void sendCommand(String command) throws ConnectionException {
                connection.write(command.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
