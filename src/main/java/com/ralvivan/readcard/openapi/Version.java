/*
 * Holds the SDK version string as a compile-time constant.
 */
package com.ralvivan.readcard.openapi;

public class Version {
    public static final String name = "2.0.17";

}
