/*
 * Runs one USB exchange under Robolectric, printing each result. A Terminal device is plugged in
 * with permission, and the static context and activity are set on RBASDKAdapter. A USBAdapter then
 * connects, sends PING, receives PONG and disconnects.
 */
package com.alnolix.rbasdk_android_adapter;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 *  @class UsbAdapterExample
 *      The caller's part, run under Robolectric against the terminal stand-in:
 *      mvn -B -q test -Dtest=UsbAdapterExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAdapterExample
{
    @Test
    public void Run() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        // Vendor 2816 is the vendor id the tests treat as listed, which Connect's mode 1 finds.
        // USB_CLASS_PER_INTERFACE gives the device one HID interface with 64-byte interrupt
        // endpoints.
        Terminal terminal = new Terminal(ctx, 2816, 1, UsbConstants.USB_CLASS_PER_INTERFACE, 64);
        terminal.PlugIn(true);

        RBASDKAdapter.SetApplicationContext(ctx);
        RBASDKAdapter.SetActivity(Robolectric.buildActivity(Activity.class).setup().get());
        USBAdapter adapter = new USBAdapter();

        System.out.println("Connect(0, 0, 1) = " + adapter.Connect(0, 0, 1));
        System.out.println("Send(\"PING\") = " + adapter.Send("PING".getBytes()));
        System.out.println("terminal got: " + Arrays.toString(terminal.Received()));

        // This runs before Receive, because the sender thread waits for the adapter to queue a new
        // UsbRequest. The packet is 0x02, payload length 4, then PONG, padded to 64 bytes.
        terminal.SendPacket(new byte[] { 0x02, 4, 'P', 'O', 'N', 'G' });
        System.out.println("Receive() = " + adapter.Receive());
        System.out.println("GetReceivedData() = " + new String(adapter.GetReceivedData()));

        System.out.println("Disconnect() = " + adapter.Disconnect());
    }
}
