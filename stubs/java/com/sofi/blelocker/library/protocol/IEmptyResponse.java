// Stand-in for the Sofi BLE locker library's IEmptyResponse (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.protocol;

public interface IEmptyResponse {
    void onResponseFail(int code);

    void onResponseSuccess();
}
