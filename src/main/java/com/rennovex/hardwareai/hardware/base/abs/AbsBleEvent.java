/*
 * Empty abstract base that declares IBle and leaves every method to subclasses.
 */
package com.rennovex.hardwareai.hardware.base.abs;

import com.rennovex.hardwareai.hardware.base.ible.IBle;

public abstract class AbsBleEvent implements IBle {
}
