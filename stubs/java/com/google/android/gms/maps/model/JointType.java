// Stand-in for com.google.android.gms.maps.model.JointType (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int ROUND = 2;

    private JointType() {
    }
}
