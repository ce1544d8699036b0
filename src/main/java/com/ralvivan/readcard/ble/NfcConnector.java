/*
 * Passes commands to an NFC-B tag and returns each reply with a header added by
 * IdCardParser.wrapWithHeader; the interval-check methods do nothing on this link.
 */
package com.ralvivan.readcard.ble;

import android.nfc.tech.NfcB;

import com.ralvivan.readcard.idcard.IdCardParser;

import java.io.IOException;

/**
 * Card link over NFC-B. A tag must be set with setNfcB before connect. disconnect, reset and abort
 * all drop the tag, so it has to be set again afterwards.
 */
public final class NfcConnector extends Connection {
	private NfcB tag;

	public void setNfcB(NfcB tag) {
		this.tag = tag;
	}

	@Override
	public boolean connect() {
		if (tag == null)
			return false;

		try {
			tag.connect();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean isConnected() {
		try {
			return tag != null && tag.isConnected();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void disconnect() {
		if (tag != null) {
			try {
				tag.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			tag = null;
		}
	}

	@Override
	public void enableIntervalCheck() {
	}

	@Override
	public void disableIntervalCheck() {
	}

	@Override
	public synchronized byte[] transceive(byte[] command, boolean withResponse,
			int responseSizeType) throws IOException {
		byte[] response = null;
		// A tag that is absent or no longer connected fails before any transfer, and a tag error
		// is rethrown as an IOException carrying its message.
		if (! isConnected())
			throw new IOException("nfcB object is null");

		if (tag == null)
			throw new IOException("NFcB对象为空");
		
		try {
			response = tag.transceive(command);
		}
		catch (Exception e) {
			throw new IOException("nfcB传输错误:" + e.getLocalizedMessage());
		}

		byte[] resp = IdCardParser.wrapWithHeader(response);
		
		return resp;
	}

	@Override
	public void reset() {
		// This link has no reset command, so reset just closes the tag, the same as abort.
		disconnect();
	}

	@Override
	public void abort(byte[] packet) {
		disconnect();
	}
}
