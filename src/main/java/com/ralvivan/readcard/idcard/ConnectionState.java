/*
 * Two states for a reader link: FREE or CONNECTED.
 */
package com.ralvivan.readcard.idcard;

public enum ConnectionState {
    FREE,
    CONNECTED
}
