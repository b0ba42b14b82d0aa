// Stand-in for the LINKA API kit's LockSettingPacket (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.Lock.FirmwareAPI.Comms;

/** The stand-in lock sends no such packet; the type only appears in callback signatures. */
public class LockSettingPacket {
}
