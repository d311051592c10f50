package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Replacement for the Crystal range seekbar, which is not served here: told each range the user
 * drags to.
 */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
