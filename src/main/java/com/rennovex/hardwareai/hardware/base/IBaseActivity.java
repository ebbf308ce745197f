/*
 * Single-method callback, Clear, passed to IBle.onInit together with the Application.
 */
package com.rennovex.hardwareai.hardware.base;

public interface IBaseActivity {
    void Clear();
}
