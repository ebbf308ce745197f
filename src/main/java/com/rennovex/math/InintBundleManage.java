/*
 * Keeps one start string in a lazily created singleton that the launcher sets and other code reads
 * back; GetInitValue returns an empty string until SetInitValue is called.
 */
package com.rennovex.math;

/**
 * Holds the start JSON that the launcher builds from its deep link.
 */
public class InintBundleManage {
    private static InintBundleManage instance = null;

    public static InintBundleManage getInstance() {
        if (instance == null) {
            instance = new InintBundleManage();
        }
        return instance;
    }

    private String initValue = "";

    public void SetInitValue(String value) {
        initValue = value;
    }

    public String GetInitValue() {
        return initValue;
    }
}
