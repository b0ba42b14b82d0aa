// Stand-in for the LINKA API kit's LinkaMerchantAPIServiceResponse (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.api;

public class LinkaMerchantAPIServiceResponse {
    public int statusCode;
    public String message;

    public LinkaMerchantAPIServiceResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
