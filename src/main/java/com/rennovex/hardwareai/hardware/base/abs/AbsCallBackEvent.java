/*
 * Empty abstract base class with no members, so subclasses supply all behavior.
 */
package com.rennovex.hardwareai.hardware.base.abs;

public abstract class AbsCallBackEvent {
}
