// Stand-in for the Sofi BLE locker library's IQueryOpenStateResponse (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.protocol;

public interface IQueryOpenStateResponse {
    void onResponseSuccess(String dateTime, String batteryLevel, boolean isOpen);

    void onResponseFail(int code);
}
