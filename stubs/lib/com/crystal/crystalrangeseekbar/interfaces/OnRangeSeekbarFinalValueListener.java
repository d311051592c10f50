package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Replacement for the Crystal range seekbar, which is not served here: told the range where the
 * user lets go.
 */
public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
