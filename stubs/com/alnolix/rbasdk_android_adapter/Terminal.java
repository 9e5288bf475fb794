/*
 * Stand-in for the card-payment terminal, a USB device that can't be had here; not part of the
 * library. It plugs a UsbDevice with one IN and one OUT data endpoint into Robolectric's
 * UsbManager, hands back the bytes the adapter wrote to it and sends the adapter packets.
 * Robolectric's USB shadows carry the data; the tests and the README's example use it.
 */
package com.alnolix.rbasdk_android_adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Terminal
{
    /**
     * @var m_manager
     *      USB manager the terminal is plugged into
     */
    private final UsbManager m_manager;

    /**
     * @var m_device
     *      The terminal as a USB device
     */
    private final UsbDevice m_device;

    /**
     * @var m_maxPacketSize
     *      Max packet size of both endpoints
     */
    private final int m_maxPacketSize;

    /**
     * A terminal whose HID or CDC control endpoints use interrupt transfers; CDC data endpoints
     * are bulk.
     *
     * @param deviceClass 0 with an HID interface, 2 with a CDC control and a CDC data interface
     */
    public Terminal(Context ctx, int vendorId, int productId, int deviceClass, int maxPacketSize)
    {
        this(ctx, vendorId, productId, deviceClass, maxPacketSize, UsbConstants.USB_ENDPOINT_XFER_INT);
    }

    /**
     * A terminal whose HID or CDC control endpoints use the given transfer type; CDC data
     * endpoints are bulk.
     */
    public Terminal(Context ctx, int vendorId, int productId, int deviceClass, int maxPacketSize, int endpointType)
    {
        m_manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        m_maxPacketSize = maxPacketSize;

        int intfClass = (deviceClass == UsbConstants.USB_CLASS_COMM ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_HID);
        int dataType = (deviceClass == UsbConstants.USB_CLASS_COMM ? UsbConstants.USB_ENDPOINT_XFER_BULK : endpointType);
        UsbInterface intf = new UsbInterface(deviceClass == UsbConstants.USB_CLASS_COMM ? 1 : 0, 0, "Terminal", intfClass, 0, 0);
        intf.setEndpoints(new Parcelable[] {
            new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, dataType, maxPacketSize, 1),
            new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, dataType, maxPacketSize, 1) });
        // A COM terminal has a CDC control interface first, with one notification endpoint
        UsbInterface control = new UsbInterface(0, 0, "Control", UsbConstants.USB_CLASS_COMM, 0, 0);
        control.setEndpoints(new Parcelable[] { new UsbEndpoint(UsbConstants.USB_DIR_IN | 3, endpointType, 16, 1) });
        UsbConfiguration config = new UsbConfiguration(1, "Terminal", 0, 50);
        config.setInterfaces(deviceClass == UsbConstants.USB_CLASS_COMM ? new Parcelable[] { control, intf } : new Parcelable[] { intf });

        m_device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId,
            deviceClass, 0, 0, "Maker", "Terminal", "1.0", new UsbConfiguration[] { config }, "1",
            false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Plug the terminal in, or grant it permission when plugged in already.
     *
     * @param permission Whether the app has permission for it
     */
    public void PlugIn(boolean permission)
    {
        shadowOf(m_manager).addOrUpdateUsbDevice(m_device, permission);
    }

    /**
     * @return The connection the adapter opened to this terminal, or null.
     */
    public UsbDeviceConnection Connection()
    {
        return ((ShadowTerminalUsbManager) Shadow.extract(m_manager)).Opened(m_device);
    }

    /**
     * @return The bytes the adapter wrote to the terminal since the last call.
     */
    public byte[] Received() throws IOException
    {
        InputStream in = shadowOf(Connection()).getOutgoingDataStream();
        return in.readNBytes(in.available());
    }

    /**
     * Send a packet to the adapter, padded to a whole max packet size, from a second thread once
     * the adapter waits for it with a new UsbRequest.
     *
     * @param packet Bytes of the packet
     */
    public void SendPacket(byte[] packet)
    {
        final UsbRequest previous = Waiting();
        final byte[] whole = Arrays.copyOf(packet, m_maxPacketSize);
        Thread sender = new Thread(() -> {
            try
            {
                while (Waiting() == previous)
                    Thread.sleep(5);
                shadowOf(Connection()).writeIncomingData(whole);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * @return The request waiting on the adapter's connection, or null.
     */
    private UsbRequest Waiting()
    {
        try
        {
            return Connection().requestWait();
        }
        catch (IllegalStateException e)
        {
            return null;
        }
    }
}
