/*
 * Part of the terminal stand-in (see Terminal.java), not of the library: a Robolectric shadow of
 * UsbDeviceConnection that keeps the id of the interface last claimed on it, which Robolectric's
 * own shadow does not. Listed in robolectric.properties.
 */
package com.alnolix.rbasdk_android_adapter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowTerminalUsbDeviceConnection extends ShadowUsbDeviceConnection
{
    /**
     * @var m_claimed
     *      Id of the interface last claimed, or -1
     */
    private int m_claimed = -1;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force)
    {
        m_claimed = intf.getId();
        return super.claimInterface(intf, force);
    }

    /**
     * @return Id of the interface last claimed, or -1.
     */
    public int Claimed()
    {
        return m_claimed;
    }
}
