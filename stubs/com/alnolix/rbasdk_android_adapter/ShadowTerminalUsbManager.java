/*
 * Part of the terminal stand-in (see Terminal.java), not of the library: a Robolectric shadow of
 * UsbManager that keeps the connection openDevice hands the adapter, so that the stand-in reaches
 * it as the terminal on the other end of the cable would, and the PendingIntent of the last
 * permission request. Listed in robolectric.properties.
 */
package com.alnolix.rbasdk_android_adapter;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;

@Implements(UsbManager.class)
public class ShadowTerminalUsbManager extends ShadowUsbManager
{
    /**
     * @var m_opened
     *      Last connection opened, by device name
     */
    private final HashMap<String, UsbDeviceConnection> m_opened = new HashMap<>();

    /**
     * @var m_permissionIntent
     *      PendingIntent of the last permission request
     */
    private PendingIntent m_permissionIntent;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device)
    {
        UsbDeviceConnection connection = super.openDevice(device);
        m_opened.put(device.getDeviceName(), connection);
        return connection;
    }

    /**
     * @return The last connection opened to the device, or null.
     */
    public UsbDeviceConnection Opened(UsbDevice device)
    {
        return m_opened.get(device.getDeviceName());
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi)
    {
        m_permissionIntent = pi;
    }

    /**
     * @return The PendingIntent of the last permission request, or null.
     */
    public PendingIntent PermissionIntent()
    {
        return m_permissionIntent;
    }
}
