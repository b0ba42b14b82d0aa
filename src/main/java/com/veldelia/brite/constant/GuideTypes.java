/*
 * String keys naming guide situations over a ride: the first visit, reservation and ride states,
 * entering or leaving no-parking, control and service areas, and locking outside permitted areas.
 * Several lock cases come in pairs whose second key adds an _app suffix, so each pair is two
 * distinct keys.
 */
package com.veldelia.brite.constant;

public interface GuideTypes {
    String INITIAL = "initial";
    String OPEN_LOCK = "open_lock";
    String ENTERING_INSIDE_NOPARKING = "entering_no_parking";
    String LOCK_INSIDE_NOPARKING = "lock_inside_no_parking";
    String LOCK_INSIDE_NOPARKING_APP = "lock_inside_no_parking_app";
    String ENTERING_INSIDE_CONTROL_ZONE = "entering_control_zone";
    String LEAVING_CONTROL_ZONE = "leaving_control_zone";
    String LEAVING_SERVICE_AREA = "leaving_service_area";
    String RESERVED = "reserved";
    String IN_RIDE = "in_ride";
    String LOCK_OUTSIDE_SERVICE_AREA = "lock_outside_service_area";
    String LOCK_OUTSIDE_SERVICE_AREA_APP = "lock_outside_service_area_app";
    String LOCK_OUTSIDE_GEOFENCE = "lock_outside_geo_fence";
    String LOCK_OUTSIDE_GEOFENCE_APP = "lock_outside_geo_fence_app";
    String OUTSIDE_SERVICE_AREA = "outside_service_area";
}
