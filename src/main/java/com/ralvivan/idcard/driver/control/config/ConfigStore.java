/*
 * Keeps a single, lazily created store, built under a synchronized getInstance so that all threads
 * share one instance. Its one setting, the Bluetooth key, is null until saved, and each save
 * replaces it.
 */
package com.ralvivan.idcard.driver.control.config;

/**
 * Keeps the driver's settings for the life of the process.
 */
public class ConfigStore {

    private static ConfigStore singleton;

    public static synchronized ConfigStore getInstance() {
        if (singleton == null) {
            singleton = new ConfigStore();
        }
        return singleton;
    }

    private String bluetoothKey;

    private ConfigStore() {
    }

    public void saveBluetoothKey(String key) {
        bluetoothKey = key;
    }

    public String getBluetoothKey() {
        return bluetoothKey;
    }

    public enum ConfigType {
        Type_Normal
    }
}
