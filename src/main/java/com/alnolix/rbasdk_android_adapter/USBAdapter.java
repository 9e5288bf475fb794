package com.alnolix.rbasdk_android_adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 *  @class USB Info
 *      This class is used to manage USB device conenction
 */
public class USBAdapter extends RBASDKAdapter
{
    /**
     * @var m_recvdData
     *      Received data buffer
     */
    private byte m_recvdData[] = new byte[1];

    /**
     * @var m_forceClaim
     *      Used according documentation
     */
    private boolean m_forceClaim = true;

    /**
     * @var m_device
     *      USB Link device
     */
    private UsbDevice               m_device;

    /**
     * @var m_connection
     *      USB Link connection
     */
    private UsbDeviceConnection     m_connection;

    /**
     * @var m_intf
     *      USB Link interface
     */
    private UsbInterface            m_intf;

    /**
     * @var m_ep_in
     *      USB Link input point
     */
    private UsbEndpoint             m_ep_in;

    /**
     * @var m_ep_out
     *      USB Link output point
     */
    private UsbEndpoint             m_ep_out;

	/**
	 * @var ACTION_REQUEST_USB_PERMISSION
	 *      USB permission action request
	 */
    public final static String ACTION_REQUEST_USB_PERMISSION = "RBA_SDK.REQUEST_USB_PERMISSION";

	/**
	 * @var IngenicoVendorId
	 *      Ingenico vendor id
	 */
    private static final int IngenicoVendorId = 2816;

	/**
	 * @var IngenicoVendorId2
	 *      Other Ingenico vendor id
	 */
    private static final int IngenicoVendorId2 = 4096;
	
	/**
	 * @var IngenicoVendorId3
	 *      Other Ingenico vendor id
	 */
    private static final int IngenicoVendorId3 = 1947;

	/**
	 * Connect to a device referenced by VendorId and ProductId (mode 0),
     * or to any Ingenico USB Link device (mode 1).
     * 	
	 * @param vendorId
     *      USB Vendor id
     * @param productId
     *      USB Product Id
     * @param Mode
     *      Device selection mode
	 * @return Result code.
	 *		@see RBASDKAdapter#ERROR_ID_AD
	 */    
    public int Connect(int vendorId, int productId, int Mode)
    {
        Log.i("USBAdapter::Connect...", "-->");
		
		// The result starts as success, and every branch below overwrites it.
		int result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_SUCCESS);
		
        if(m_ctx != null)
        {
            UsbManager manager = (UsbManager) m_ctx.getSystemService(Context.USB_SERVICE);
            if(manager != null)
            {
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
				if(deviceList != null)
				{
					for (UsbDevice device : deviceList.values()) 
					{
						Log.i("USBAdapter::Connect ... ", "device=" + device);
						// Only a device that passes both the id check and the endpoint search is
						// kept. HashMap order is unspecified, so with several matching devices any
						// one of them may be chosen.
						if(SelectDevice(device, vendorId, productId, Mode) && SelectInterfaceEndPoints(device))
						{
							m_device = device;
							break;
						}

						Log.i("USBAdapter::Connect ... ", "ignore device");
					}
					
					if (m_device != null) 
					{
						UsbInterface intf = m_device.getInterface(0);
						UsbEndpoint ep = intf.getEndpoint(0);

						// The connection is opened only when endpoint 0 of interface 0 uses
						// interrupt transfers.
						if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
						{
							if(manager.hasPermission(m_device))
							{
								// Permission already given
								// Open the device
								m_connection = manager.openDevice(m_device);
								// Claim the interface selected for data
								if(m_connection != null && m_connection.claimInterface(m_intf, m_forceClaim))
								{
									result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_SUCCESS);
									Log.i("USBAdapter::Connect...", "Claim device success");
								}
								else
								{
									if(m_connection != null)
										m_connection.close();
									result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR);
									Log.e("USBAdapter::Connect...", "Claim device error");
								}
							} // if hasPermission
							else
							{
								Log.e("USBAdapter::Connect...", "Request permition for USB");
								// Check for Activity
								if(m_act != null)
								{
									PendingIntent permissionIntent;
									// Permission is granted asynchronously. The broadcast carries
									// ACTION_REQUEST_USB_PERMISSION so a receiver filtering on
									// that action gets the answer. It is mutable so that the system
									// can add its extras, and a mutable one must name this app's
									// package. Meanwhile Connect reports not-available, and the
									// caller must call Connect again after the grant.
									permissionIntent = PendingIntent.getBroadcast(m_act, 0, new Intent(ACTION_REQUEST_USB_PERMISSION).setPackage(m_act.getPackageName()), PendingIntent.FLAG_MUTABLE);
									// Request permission for USB
									manager.requestPermission(m_device, permissionIntent);
									result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
									Log.e("USBAdapter::Connect...","Error: resources not available");
								}
								else
								{
                                    Log.e("USBAdapter::Connect ... ", "Application Activity is not available");
                                    Log.e("USBAdapter::Connect ... ", "Set Activity by RBASDKAdapter.SetActivity(Activity act)");
									result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
								}
							}
						}
						else
						{
							result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
							Log.w("USBAdapter::Connect...", "End point is not interruptible.");
						}
					}// if Device is available
					else
					{
						result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
						Log.e("USBAdapter::Connect...","Error: resources not available");
					}
				}// If Device List is available
				else
				{
					result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
                    Log.e("USBAdapter::Connect ... ", "USB Device List is null");
				}
            }// If USB_SERVICE is available
            else
            {
				result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
                Log.e("USBAdapter::Connect ... ", "Context.USB_SERVICE is not available");
                Log.e("USBAdapter::Connect ... ", "Try to include a <uses-feature> in manifest");
                Log.e("USBAdapter::Connect ... ", "<uses-feature android:name=\"android.hardware.usb.host\" />");
                Log.e("USBAdapter::Connect ... ", "<uses-sdk android:minSdkVersion=\"12\" />");
            }
        }// If context is available
        else
        {
          result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
          Log.e("USBAdapter::Connect ... ", "Application Contect is not available");
          Log.e("USBAdapter::Connect ... ", "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)");           
        }

		return result;
    }

    /**
	 * Select the device by vendor and product id or by class
     *
	 * @param device usb device reference
	 * @param vendorId Vendor Id
     * @param productId Product Id
     * @param mode 1 for any Ingenico device, 0 for the given ids
	 * @return True if the device matches, false if not.
	 */	
    private boolean SelectDevice(UsbDevice device, int vendorId, int productId, int mode)
    {
        boolean toReturn = false;

		int deviceClass = device.getDeviceClass();
		// Devices of any class other than 0 or 2 are rejected here. A mode other than 0 or 1 never
		// matches.
		if(deviceClass == UsbConstants.USB_CLASS_COMM || deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE)
		{
			if( (mode == 1) && 
				(device.getVendorId() == IngenicoVendorId ||
				device.getVendorId() == IngenicoVendorId2 ||
			    device.getVendorId() == IngenicoVendorId3))
			{
				toReturn = true;
			}
			else if( (mode == 0) && (device.getVendorId() == vendorId && device.getProductId() == productId))
			{
				toReturn = true;				
			}
		}

        return toReturn;
    }

    /**
	 * Search for the interface and end points of the device
     *
	 * @param device usb device reference
	 */	
	private boolean SelectInterfaceEndPoints(UsbDevice device)
	{
		/** @var desiredClass </br>
         * 	Desired class of interface
         */
		int desiredClass = 0;
		
		// The device class decides the interface class searched: 0 looks for an HID interface, 2
		// for a CDC data interface. SelectDevice and Send/Receive use the same two classes.
		if(device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE)
			desiredClass = UsbConstants.USB_CLASS_HID;
		else if(device.getDeviceClass() == UsbConstants.USB_CLASS_COMM)
			desiredClass = UsbConstants.USB_CLASS_CDC_DATA;
		else
			return false;
		
        m_intf = null;
        m_ep_out = null;
        m_ep_in = null;

		for(int i = 0; i < device.getInterfaceCount(); i++)
		{
			UsbInterface intf = device.getInterface(i);
			if(intf.getInterfaceClass() == desiredClass)
			{
                m_intf = intf;
				
				for(int j = 0; j < intf.getEndpointCount(); j++)
				{
					UsbEndpoint ep = intf.getEndpoint(j);
					
					if(ep.getDirection() == UsbConstants.USB_DIR_OUT)
						m_ep_out = ep;
					
					if(ep.getDirection() == UsbConstants.USB_DIR_IN)
						m_ep_in = ep;
				}

				// Only the first interface of the desired class is examined. If it has several
				// endpoints in one direction, the last one wins.
				break;
			}
		}

        // All three fields are cleared on failure so a partial match never remains for Send,
        // Receive or Disconnect.
        if (m_ep_out == null || m_ep_in == null || m_intf == null)
        {
            m_intf = null;
            m_ep_out = null;
            m_ep_in = null;
            return false;
        }

        return true;
	}
	
	/**
	 * Disconnect from the device that was previously attached with Connect().
     * The device reference is null after this method is called.
     *
	 * @return Result code.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */
    public int Disconnect()
    {
		Log.i("USBAdapter", "Disconnecting ...");

        try
        {
            if(m_intf != null)
            {
                // The interface is released before the connection is closed. If m_connection is
                // null, the exception path returns an I/O error and the fields are not reset.
                m_connection.releaseInterface(m_intf);
            }
            m_connection.close();

            // Reset Link Attributes
            m_device = null;
            m_intf = null;
            m_ep_out = null;
            m_ep_in = null;
        }
        catch(Exception e)
        {
            Log.e("USBAdapter", "Exception:" + e.toString());
            return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }

		Log.i("USBAdapter", "Disconnected");
        return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_SUCCESS);
    }
	
	/**
	 * Send a byte to the device.
     *
       @param b  Data byte to send
	 * @return The number of bytes send.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */
	public int SendByte(byte b)
	{
		// The byte is wrapped in a one-element array so it follows the same HID or COM framing as
		// Send.
		byte[] data = new byte[1];
		data[0] = b;
		
		return Send(data);
	}

    /**
	 * Send an array of byte to the device.
     *
	 * @param data The array of bytes to send.
	 * @return The number of bytes send.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */
    public int Send(byte[] data)
    { 
        int result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);

        try
        {
            // A null m_device throws here and is reported as an I/O error. A class other than 0 or
            // 2 returns not-available.
            switch(m_device.getDeviceClass())
            {
                case UsbConstants.USB_CLASS_PER_INTERFACE:
                    result = SendHID(data);
                    break;
                case UsbConstants.USB_CLASS_COMM:
                    result = SendCOM(data);
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e("USBAdapter::Send...", "exception: " + e);
            result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        
        return result;
    }

    /**
	 * Send an array of byte to an HID device.
     *
	 * @param data The array of bytes to send.
     * @return The number of bytes send.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */	
	private int SendHID(byte[] data)
	{
        int iTotalBytesSent = 0;

        try
        {
            int iMaxPkgSize = m_ep_out.getMaxPacketSize();

            int iDataLen = data.length;

            byte FrameData[] = new byte[iMaxPkgSize];

            while (iDataLen > iTotalBytesSent )
            {
                // Each HID frame spends two bytes on a header, so at most max packet size minus 2
                // payload bytes fit. With a 64-byte packet, 150 bytes go out as frames carrying
                // 62, 62 and 26 bytes.
                int iDataToSend = (iMaxPkgSize - 2 < iDataLen - iTotalBytesSent ? iMaxPkgSize - 2 : iDataLen - iTotalBytesSent);
                FrameData[0] = 0x02;
                // The length byte is what ReceiveHID reads back from byte 1, and the payload
                // starts at byte 2 on both sides.
                FrameData[1] = (byte) iDataToSend;
                System.arraycopy(data, iTotalBytesSent, FrameData, 2, iDataToSend);
                // The full packet size is always written, whatever the payload length. A failed
                // transfer returns the negative result as it is. The returned total counts payload
                // bytes only, so 150 bytes give 150 even though three 64-byte frames were sent.
                int iSent = m_connection.bulkTransfer(m_ep_out, FrameData, iMaxPkgSize, 1000);
                if (iSent < 0)
                    return iSent;

                iTotalBytesSent += iDataToSend;
            }
        }
        catch (Exception e)
        {
            Log.e("USBAdapter::SendHID...", "exception: " + e);
            return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }

        return iTotalBytesSent; 
	}

    /**
	 * Send an array of byte to a COM device.
     *
	 * @param data The array of bytes to send.
	 * @return The number of bytes send.
     *      @see RBASDKAdapter#ERROR_ID_AD
     */	
	private int SendCOM(byte[] data)
	{
        int iTotalBytesSent = 0;

        try
        {
            int iMaxPkgSize = m_ep_out.getMaxPacketSize();
            
            int iDataLen = data.length;

            byte FrameData[] = new byte[iMaxPkgSize];

            while (iDataLen > iTotalBytesSent){
                // COM frames carry no header, so each transfer takes up to a full packet. With a
                // 64-byte packet, 150 bytes go out as 64, 64 and 22.
                int iDataToSend = (iMaxPkgSize > iDataLen - iTotalBytesSent ? iDataLen - iTotalBytesSent : iMaxPkgSize);
                System.arraycopy(data, iTotalBytesSent, FrameData, 0, iDataToSend);
                int iSent = m_connection.bulkTransfer(m_ep_out, FrameData, iDataToSend, 1000);
                if (iSent < 0)
                    return iSent;

                iTotalBytesSent += iDataToSend;
            }
        }
        catch (Exception e)
        {
          Log.e("USBAdapter::SendCOM...", "exception: " + e);
          return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION); 
        }

		return iTotalBytesSent;
    }
	
	/**
	 * Receive data from the device.
     *
	 * @return The number of bytes received.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */	
    public int Receive()
    {
        int result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);

        try
        {
            // A null m_device is reported as an I/O error, and a class other than 0 or 2 returns
            // not-available, as in Send.
            switch(m_device.getDeviceClass())
            {
                case UsbConstants.USB_CLASS_PER_INTERFACE:
                    result = ReceiveHID();
                    break;
                case UsbConstants.USB_CLASS_COMM:
                    result = ReceiveCOM();
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e("USBAdapter::Receive...", "exception: " + e);
            result = RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        
        return result;
    }

    /**
	 * Receive HID data from the device.
     *
	 * @return The number of bytes received.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */	
	public int ReceiveHID()
	{
        byte iBytesToReceive = 0;
        byte iMaxAttemps = 2;

        while(iMaxAttemps >= 1)
        {
            // Checked on every attempt, so a disconnect between attempts ends the loop with
            // not-connected.
            if (m_ep_in == null || m_connection == null)
                return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_CONNECTED);

            int iMaxPktSize = m_ep_in.getMaxPacketSize();

            ByteBuffer recvPackage = ByteBuffer.allocate(iMaxPktSize);

            UsbRequest req = new UsbRequest();
            if(!req.initialize(m_connection, m_ep_in))
            {
                Log.e("USBAdapter::ReceiveHID ... ", "<-- UsbRequest initialize error");
                return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }

            // Only one request is queued per attempt. requestWait may return a different request
            // queued on this connection, and that attempt is then spent.
            req.queue(recvPackage, iMaxPktSize);

            // Retry when another request completes first
            if(iMaxAttemps >= 1)
            {
                UsbRequest resp = m_connection.requestWait();
                if(resp == req)
                {
                    req.close();
                    // Byte 1 of the HID report holds the payload length
                    iBytesToReceive = (byte) (recvPackage.get(1) & 0xFF);

                    // m_recvdData is replaced only when the length is positive. A zero length
                    // returns 0 and leaves the previous data in place.
                    if (iBytesToReceive > 0)
                    {
                        m_recvdData = new byte[iBytesToReceive];
                        byte iIndex = 0;

                        while (iIndex < iBytesToReceive )
                        {
                            m_recvdData[iIndex] = recvPackage.get(iIndex + 2);
                            iIndex++;
                        }
                    }

                    return iBytesToReceive;
                }
                else if(resp == null)
                {
                    Log.e("USBAdapter::ReceiveCOM...", "requestWait failed");
                    return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
                }
            }

            iMaxAttemps--;
        }

        return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
	}
	
    /**
	 * Receive COM data from the device.
     *
	 * @return The number of bytes received.
     *      @see RBASDKAdapter#ERROR_ID_AD
	 */	
	public int ReceiveCOM()
	{
        byte iRecAttemps = 2;

        while(iRecAttemps >= 1)
        {
            if (m_ep_in == null || m_connection == null)
                return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_NOT_CONNECTED);

            int iMaxPktSize = m_ep_in.getMaxPacketSize();

            ByteBuffer recvPackage = ByteBuffer.allocate(iMaxPktSize);

            UsbRequest req = new UsbRequest();
            if (!req.initialize(m_connection, m_ep_in))
            {
                Log.e("USBAdapter::ReceiveCOM ... ", "<-- UsbRequest initialize error");
                return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }

            req.queue(recvPackage, iMaxPktSize);

            // Retry when nothing was received or another request completes first
            if (iRecAttemps >= 1 )
            {
                UsbRequest resp = m_connection.requestWait();
                if( resp == req )
                {
                    req.close();
                    // The buffer position after completion is taken as the received length. Zero
                    // means nothing arrived, so the loop retries. After two empty or foreign
                    // completions the method returns an I/O error.
                    int recievedDataLength = recvPackage.position();

                    if (recievedDataLength > 0)
                    {
                        // A new array sized to the received length is built, so its length always
                        // equals the returned count.
                        m_recvdData = new byte[recievedDataLength];
                        int iIndex = 0;

                        while (iIndex < recievedDataLength)
                        {
                            m_recvdData[iIndex] = recvPackage.get(iIndex);
                            iIndex++;
                        }

                        return recievedDataLength;
                    }
                }
                else if( resp == null )
                {
                    Log.e("USBAdapter::ReceiveCOM...", "requestWait failed");
                    return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
                }
            }
            iRecAttemps--;
        }

        Log.e("ReceiveCOM ... ", "<-- max attempts reached");
        return RBASDKAdapter.ERROR_ID_AD.toInteger(RBASDKAdapter.ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
	}

    /**
	 * Get the received data.
     *
	 * @return The bytes received.
	 */	
    public byte[] GetReceivedData()
    {
        // The internal array itself is returned. It keeps the last non-empty receive until a later
        // receive replaces it.
        return m_recvdData;
    }
}
