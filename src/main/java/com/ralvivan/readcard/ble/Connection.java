/*
 * Declares what every reader transport provides: linking, an interval check, single command
 * exchanges, reset and abort. CommonControl holds one subclass in its connection field, chosen by
 * connect type, as CardSDKModeTest shows.
 */
package com.ralvivan.readcard.ble;

import java.io.IOException;

/**
 * One transport to the card reader, driven by CommonControl.
 */
public abstract class Connection {

    public abstract boolean connect();

    public abstract boolean isConnected();

    public abstract void disconnect();

    /**
     * Turned on around an ID card read: two commands more than 18 s apart then fail.
     */
    public abstract void enableIntervalCheck();

    public abstract void disableIntervalCheck();

    public abstract byte[] transceive(byte[] command, boolean withResponse, int responseSizeType) throws IOException;

    public abstract void reset();

    /**
     * Sent once a card's data has arrived.
     */
    public abstract void abort(byte[] packet);
}
