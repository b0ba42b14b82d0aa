// Stand-in for the Sofi BLE locker library's BleConnectOptions (com.sofi.blelocker.library, vendor AAR, not served).
package com.sofi.blelocker.library.connect.options;

/** Retry and timeout settings; the stand-in lock answers at once, so they have nothing to time. */
public class BleConnectOptions {

    public static class Builder {
        public Builder setConnectRetry(int retry) {
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            return this;
        }

        public Builder setEnableNotifyRetry(int retry) {
            return this;
        }

        public Builder setEnableNotifyTimeout(int timeout) {
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions();
        }
    }
}
