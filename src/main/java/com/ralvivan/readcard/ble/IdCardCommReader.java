/*
 * Adapts the IDCardComm driver singleton to the Connection interface. connect records a successful
 * driver open in a flag, which transceive, reset and abort check before sending anything.
 * disconnect clears that flag. transceive adds a header to commands that fail IdCardParser's
 * length check, then passes them to writeIDCardCommand. The interval-check hooks do nothing.
 */
package com.ralvivan.readcard.ble;

import com.ralvivan.idcard.driver.control.openapi.IDCardComm;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;

public final class IdCardCommReader extends Connection {

    private boolean connected;

    /**
     * connected becomes true only after the driver's open succeeds; disconnect always clears it, even
     * if the driver's close fails.
     */
    @Override
    public final boolean connect() {
        boolean ok = IDCardComm.getInstance().open();
        if (!ok) {
            return false;
        }

        connected = true;
        return true;
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    @Override
    public final void disconnect() {
        IDCardComm.getInstance().close();
        connected = false;
    }

    @Override
    public final void enableIntervalCheck() {
    }

    @Override
    public final void disableIntervalCheck() {
    }

    @Override
    public final byte[] transceive(byte[] cmd, boolean waitRsp, int responseSizeType) throws IOException {
        if (!isConnected()) {
            throw new IOException("请检测设备连接状态");
        }

        // Commands that IdCardParser.isLengthValid rejects are wrapped by wrapWithHeader; commands
        // it accepts go to the driver unchanged.
        if (!IdCardParser.isLengthValid(cmd)) {
            cmd = IdCardParser.wrapWithHeader(cmd);
        }

        byte[] rspData = IDCardComm.getInstance().writeIDCardCommand(cmd);

        // The driver is called in both cases; when waitRsp is false, any reply it returned is
        // discarded and null comes back.
        if (!waitRsp) return null;

        if (rspData == null) {
            throw new IOException("响应数据异常，未收到返回数据");
        }

        return rspData;
    }

    @Override
    public final void reset() {
        try {
            if (!isConnected()) {
                return;
            }
            // Sends cardAidCmd without waiting for a reply; an IOException is only printed, so
            // callers never see a failure.
            transceive(IdCardParser.cardAidCmd, false, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void abort(byte[] packet) {
        try {
            if (!isConnected()) {
                return;
            }
            // The packet argument is ignored: voltageCmd is sent without waiting, and failures are
            // only printed.
            transceive(IdCardParser.voltageCmd, false, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
