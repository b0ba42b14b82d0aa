// Stand-in for the LINKA API kit's LinkaMerchantlockAPIServiceResponse (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.api;

/** The merchant service's answer to a lock look-up; the callers read nothing from it. */
public class LinkaMerchantlockAPIServiceResponse {
}
