/*
 * String identifiers for the kinds of rentable asset, compared as plain text values.
 */
package com.veldelia.brite.constant;

public interface AssetTypes {
    String BIKE = "bike";
    String E_SCOOTER = "e-scooter";
    String E_SCOOTER_CABLE = "e-scooter-cable";
    String LOCK = "lock";
    String E_SCOOTER_SEGWAY = "e-scooter-segway";
}
