// Stand-in for the Sofi BLE locker library's IConnectResponse (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.protocol;

import com.sofi.blelocker.library.model.BleGattProfile;

public interface IConnectResponse {
    void onResponseFail(int code);

    void onResponseSuccess(BleGattProfile profile);
}
