package com.rsa.authagent.authapi;

/** The PIN policy of a new PIN challenge; see {@link PinDataWrapper}. */
public interface PinData {
    int getMaxPinLength();

    int getMinPinLength();

    String getSystemPin();

    boolean isAlphanumeric();

    int getUserSelectable();
}
