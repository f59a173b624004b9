// Stand-in for the Zebra printer SDK (not served here): there is no printer, so an open
// connection logs what it is sent (tag "ZebraPrinter").
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class BluetoothConnection implements Connection {
    private final String macAddress;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new ConnectionException("Not a Bluetooth address: " + macAddress);
        }
        connected = true;
    }

    @Override
    public void close() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (!connected) {
            throw new ConnectionException("Connection is not open");
        }
        Log.i("ZebraPrinter", new String(data, StandardCharsets.UTF_8));
    }
}
