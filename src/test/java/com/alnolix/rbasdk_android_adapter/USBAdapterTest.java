/*
 * Checks USBAdapter against Terminal devices plugged into Robolectric's UsbManager. Connect must
 * pick the right device, ask for permission, and reject unusable devices. Send must frame HID data
 * and pass COM bytes raw, and Receive must unwrap both. Each call made without a connection must
 * return its error code. The custom UsbManager and UsbDeviceConnection shadows let each test see
 * which device was opened, which interface was claimed and which permission intent was sent.
 */
package com.alnolix.rbasdk_android_adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBAdapterTest
{
    /**
     * The adapter methods return plain ints, so the expected codes are converted once with
     * toInteger.
     */
    private static final int SUCCESS = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_SUCCESS);
    private static final int NOT_AVAILABLE = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
    private static final int IO_COMMUNICATION = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
    private static final int NOT_CONNECTED = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_CONNECTED);

    /** Vendor id that USBAdapter lists */
    private static final int LISTED_VENDOR = 2816;

    private Application m_app;
    private USBAdapter m_adapter;

    /**
     * The context and activity are static on RBASDKAdapter, and some tests set them to null, so
     * both are set again before each test.
     */
    @Before
    public void SetUp()
    {
        m_app = RuntimeEnvironment.getApplication();
        RBASDKAdapter.SetApplicationContext(m_app);
        RBASDKAdapter.SetActivity(Robolectric.buildActivity(Activity.class).setup().get());
        m_adapter = new USBAdapter();
    }

    private Terminal PlugIn(int vendorId, int productId, int deviceClass)
    {
        // With a 64-byte max packet size, each HID frame and each COM packet is 64 bytes long.
        Terminal terminal = new Terminal(m_app, vendorId, productId, deviceClass, 64);
        terminal.PlugIn(true);
        return terminal;
    }

    /**
     * The values run 1 to count and wrap when cast to byte, so no byte is zero for counts up to
     * 255. This keeps payload bytes distinct from the zero padding.
     */
    private static byte[] Bytes(int count)
    {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++)
            data[i] = (byte) (i + 1);
        return data;
    }

    @Test
    public void ConnectModeOnePicksListedVendorAmongOtherDevices()
    {
        // The unlisted vendor is plugged in first, so mode 1 must search past it rather than take
        // the first device.
        Terminal other = PlugIn(0x1234, 1, UsbConstants.USB_CLASS_PER_INTERFACE);
        Terminal terminal = PlugIn(LISTED_VENDOR, 7, UsbConstants.USB_CLASS_PER_INTERFACE);

        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));
        assertNotNull(terminal.Connection());
        assertNull(other.Connection());
    }

    @Test
    public void ConnectModeZeroPicksGivenIds()
    {
        Terminal other = PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_COMM);
        Terminal terminal = PlugIn(LISTED_VENDOR, 2, UsbConstants.USB_CLASS_COMM);

        // Both devices share the vendor, so only product id 2 can tell them apart in mode 0.
        assertEquals(SUCCESS, m_adapter.Connect(LISTED_VENDOR, 2, 0));
        assertNotNull(terminal.Connection());
        assertNull(other.Connection());
        ShadowTerminalUsbDeviceConnection connection = Shadow.extract(terminal.Connection());
        // A COM Terminal has its control interface at id 0 and its data interface at id 1, so the
        // adapter must claim the data interface.
        assertEquals(1, connection.Claimed());
    }

    @Test
    public void ConnectErrorsAnswerNotAvailable()
    {
        PlugIn(0x1234, 1, UsbConstants.USB_CLASS_PER_INTERFACE);
        assertEquals(NOT_AVAILABLE, new USBAdapter().Connect(0, 0, 1));

        // A HID interface with bulk endpoints is refused, and no connection is opened. The earlier
        // unlisted device is still plugged in.
        Terminal bulk = new Terminal(m_app, LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE, 64, UsbConstants.USB_ENDPOINT_XFER_BULK);
        bulk.PlugIn(true);
        assertEquals(NOT_AVAILABLE, new USBAdapter().Connect(0, 0, 1));
        assertNull(bulk.Connection());

        // Without a context, Connect also returns NOT_AVAILABLE even though a device is plugged
        // in.
        RBASDKAdapter.SetApplicationContext(null);
        assertEquals(NOT_AVAILABLE, new USBAdapter().Connect(0, 0, 1));
    }

    @Test
    public void ConnectAsksPermissionThenSucceedsAfterGrant()
    {
        Terminal terminal = new Terminal(m_app, LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE, 64);
        terminal.PlugIn(false);
        ShadowTerminalUsbManager manager = Shadow.extract(m_app.getSystemService(Context.USB_SERVICE));

        // Without permission, Connect fails but asks for it with a broadcast PendingIntent. The
        // intent carries the adapter's action and the app's package.
        assertEquals(NOT_AVAILABLE, m_adapter.Connect(0, 0, 1));
        assertNull(terminal.Connection());
        PendingIntent asked = manager.PermissionIntent();
        assertTrue(shadowOf(asked).isBroadcast());
        assertEquals(USBAdapter.ACTION_REQUEST_USB_PERMISSION, shadowOf(asked).getSavedIntent().getAction());
        // Apps targeting SDK 31 or higher must pass a mutability flag, and from 34 a mutable intent
        // must be explicit
        assertTrue((shadowOf(asked).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        assertEquals(m_app.getPackageName(), shadowOf(asked).getSavedIntent().getPackage());

        // Plugging in again updates the device's permission, so a second Connect succeeds.
        terminal.PlugIn(true);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));
        assertNotNull(terminal.Connection());
    }

    @Test
    public void ConnectWithoutPermissionOrActivityAnswersNotAvailable()
    {
        new Terminal(m_app, LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE, 64).PlugIn(false);
        // With no activity, no permission request is sent at all.
        RBASDKAdapter.SetActivity(null);
        ShadowTerminalUsbManager manager = Shadow.extract(m_app.getSystemService(Context.USB_SERVICE));

        assertEquals(NOT_AVAILABLE, m_adapter.Connect(0, 0, 1));
        assertNull(manager.PermissionIntent());
    }

    @Test
    public void SendFramesHidPayload() throws Exception
    {
        Terminal terminal = PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));
        byte[] data = Bytes(150);

        assertEquals(150, m_adapter.Send(data));

        byte[] sent = terminal.Received();
        // 150 bytes need three 64-byte frames of at most 62 payload bytes each, carrying 62, 62
        // and 26 bytes. Each frame starts with 0x02 and its payload length.
        assertEquals(3 * 64, sent.length);
        int[] lengths = { 62, 62, 26 };
        for (int frame = 0, offset = 0; frame < 3; offset += lengths[frame], frame++)
        {
            assertEquals(0x02, sent[frame * 64]);
            assertEquals(lengths[frame], sent[frame * 64 + 1]);
            assertArrayEquals(Arrays.copyOfRange(data, offset, offset + lengths[frame]),
                Arrays.copyOfRange(sent, frame * 64 + 2, frame * 64 + 2 + lengths[frame]));
        }
    }

    @Test
    public void SendAndSendByteWriteRawComBytes() throws Exception
    {
        Terminal terminal = PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_COMM);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));
        byte[] data = Bytes(150);

        assertEquals(150, m_adapter.Send(data));
        assertArrayEquals(data, terminal.Received());
        assertEquals(1, m_adapter.SendByte((byte) 0x06));
        // Received returns only the bytes written since its last call, so only the 0x06 from
        // SendByte appears here.
        assertArrayEquals(new byte[] { 0x06 }, terminal.Received());
    }

    /**
     * Receive blocks until SendPacket's thread writes. The timeout makes a request that is never
     * queued fail the test instead of hanging it.
     */
    @Test(timeout = 10000)
    public void ReceiveHidReport() throws Exception
    {
        Terminal terminal = PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));

        terminal.SendPacket(new byte[] { 0x02, 3, 'a', 'c', 'k' });

        // The Terminal pads the packet to 64 bytes. The length byte 3 lets Receive return only
        // "ack".
        assertEquals(3, m_adapter.Receive());
        assertArrayEquals(new byte[] { 'a', 'c', 'k' }, m_adapter.GetReceivedData());
    }

    @Test(timeout = 10000)
    public void ReceiveComPacket() throws Exception
    {
        Terminal terminal = PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_COMM);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));
        byte[] packet = Bytes(64);

        terminal.SendPacket(packet);

        // COM packets are not unwrapped, so the whole 64-byte packet is returned.
        assertEquals(64, m_adapter.Receive());
        assertArrayEquals(packet, m_adapter.GetReceivedData());
    }

    @Test
    public void DisconnectEndsTheLink()
    {
        PlugIn(LISTED_VENDOR, 1, UsbConstants.USB_CLASS_PER_INTERFACE);
        assertEquals(SUCCESS, m_adapter.Connect(0, 0, 1));

        assertEquals(SUCCESS, m_adapter.Disconnect());
        assertEquals(IO_COMMUNICATION, m_adapter.Send(Bytes(4)));
    }

    @Test
    public void CallsWithoutConnectionAnswerErrors()
    {
        assertEquals(IO_COMMUNICATION, m_adapter.Send(Bytes(4)));
        assertEquals(IO_COMMUNICATION, m_adapter.SendByte((byte) 1));
        assertEquals(IO_COMMUNICATION, m_adapter.Receive());
        // ReceiveHID and ReceiveCOM return NOT_CONNECTED, while Send, SendByte, Receive and
        // Disconnect return IO_COMMUNICATION.
        assertEquals(NOT_CONNECTED, m_adapter.ReceiveHID());
        assertEquals(NOT_CONNECTED, m_adapter.ReceiveCOM());
        assertEquals(IO_COMMUNICATION, m_adapter.Disconnect());
    }
}
