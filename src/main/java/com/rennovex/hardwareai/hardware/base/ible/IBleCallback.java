/*
 * Empty marker interface that declares no methods.
 */
package com.rennovex.hardwareai.hardware.base.ible;

public interface IBleCallback {
}
