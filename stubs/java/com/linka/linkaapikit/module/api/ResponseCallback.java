// Stand-in for the LINKA API kit's ResponseCallback (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.api;

import retrofit2.Response;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);

    void onError(int errorCode, String errorBody);
}
