/*
 * Calls BluetoothDevice pairing methods by reflection: each helper looks a method up by name on
 * the given class and invokes it on the device. A separate method parses raw BLE advertising bytes
 * into a ParsedBleAd. createBond, removeBond, cancelPairingUserInput, cancelBondProcess and
 * setPairingConfirmation let lookup and invoke exceptions reach the caller. setPin and
 * printAllInform catch and print them instead, and isConnected rethrows them wrapped in
 * IllegalStateException.
 */
package com.galrenex.ewelinkcamera.Ptz;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.galrenex.ewelinkcamera.Util.ParsedBleAd;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class ClsUtils
{
	 /** 
     * 与设备配对
     */  
    static public boolean createBond(Class btClass, BluetoothDevice btDevice)  
            throws Exception  
    {  
        // getMethod finds public methods, including inherited ones, on the class the caller
        // passes; BLEController passes btDev.getClass().
        Method createBondMethod = btClass.getMethod("createBond");  
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);  
        return returnValue.booleanValue();  
    }

	/** 
	 * 与设备解除配对
	 */
	static public boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
			throws Exception
	{
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

    static public boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice,
            String pin) throws Exception {
        try {
            // getDeclaredMethod finds only methods declared on btClass itself, not inherited ones.
            // Every exception is caught and printed, and reported as false.
            Method setPinMethod = btClass.getDeclaredMethod("setPin",
                    byte[].class);
            Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice,
                    new Object[] { pin.getBytes() });
            Log.e("returnValue", "" + returnValue);
            return returnValue.booleanValue();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return false;
    }

    // 取消用户输入
    static public boolean cancelPairingUserInput(Class<?> btClass,
			BluetoothDevice device) throws Exception
	{
		Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);
		return returnValue.booleanValue();
	}

	// 取消配对
    static public boolean cancelBondProcess(Class<?> btClass,
			BluetoothDevice device) throws Exception
	{
		Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);
		return returnValue.booleanValue();
	}
    
    /**
     * Unlike the getMethod helpers, getDeclaredMethod looks only at methods declared directly on
     * btClass; the invoke result is discarded.
     */
    static public void setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm) throws Exception {
    	Method setPairingConfirmation = btClass.getDeclaredMethod(
    			"setPairingConfirmation", boolean.class);
    	setPairingConfirmation.invoke(device, isConfirm);
    }

    static public boolean isConnected(BluetoothDevice device)  {
          Method method;
          boolean connected = false;
          try {
              // Null parameter types and null arguments select and call a no-argument method. Any
              // failure, including a missing method, becomes an IllegalStateException.
              method = device.getClass().getMethod("isConnected", (Class[]) null);
              connected = (Boolean) method.invoke(device, (Object[]) null);
          } catch (Exception e){
              throw new IllegalStateException(e);        
          }
          return connected;
      }

	/**
	 * Logs the name and index of each public method, then each public field name, inherited
	 * members included.
	 */
	static public void printAllInform(Class clsShow)
	{
		try
		{
			Method[] hideMethod = clsShow.getMethods();
			int i = 0;
			for (; i < hideMethod.length; i++)
			{
				Log.e("method name", hideMethod[i].getName() + ";and the i is:"
						+ i);
			}
			Field[] allFields = clsShow.getFields();
			for (i = 0; i < allFields.length; i++)
			{
				Log.e("Field name", allFields[i].getName());
			}
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each record is a length byte counting the type byte plus the data, then the type, then the
	 * data. For example, [03,03,0D,18] is length 3, type 0x03 and one 16-bit UUID read
	 * little-endian as 0x180D, giving 0000180d-0000-1000-8000-00805f9b34fb. Parsing stops at a
	 * zero length, at a length above 127 (which reads negative as a signed byte), or at a length
	 * beyond the remaining bytes.
	 */
	public static ParsedBleAd parseScanRecodeData(byte[] adv_data) {
		ParsedBleAd parsedBleAd = new ParsedBleAd();

		ByteBuffer buffer =
				ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);
		// Needs at least three bytes left: one for the length, one for the type and one for data.
		while (buffer.remaining() > 2) {
			byte length = buffer.get();
			if (length <= 0 || length > buffer.remaining()) {
				break;
			}

			byte type = buffer.get();
			// From here on, length counts data bytes only; each case decrements it by what it
			// consumes.
			length -= 1;

			switch (type) {

				case 0x01: // Flags
					if (length >= 1) {
						parsedBleAd.flags = buffer.get();
						length--;
					}
					break;
				case 0x06: // Partial list of 128-bit UUIDs
				case 0x07: // Complete list of 128-bit UUIDs
				case 0x15: // List of 128-bit service solicitation UUIDs
					// 128-bit UUIDs arrive least significant half first, so lsb is read before
					// msb.
					while (length >= 16) {
						long lsb = buffer.getLong();
						long msb = buffer.getLong();
						parsedBleAd.uuids.add(new UUID(msb, lsb));
						length -= 16;
					}
					break;
				case 0x02: // Partial list of 16-bit UUIDs
				case 0x03:
				case 0x14: // List of 16-bit service solicitation UUIDs
					while (length >= 2) {
						// %08x zero-pads the 16-bit value into the first group of the Bluetooth
						// base UUID.
						parsedBleAd.uuids.add(UUID
								.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
						length -= 2;
					}
					break;
				case 0x04: // Partial list of 32 bit service UUIDs
				case 0x05: // Complete list of 32 bit service UUIDs
					while (length >= 4) {
						parsedBleAd.uuids.add(UUID
								.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
						length -= 4;
					}
					break;
				case 0x08: // Short local device name
				case 0x09:
					// The name takes all remaining data bytes, is decoded with the platform
					// default charset, and is then trimmed.
					byte sb[] = new byte[length];
					buffer.get(sb, 0, length);
					length = 0;
					parsedBleAd.localName = new String(sb).trim();
					break;

				case (byte) 0xFF: // Manufacturer Specific data
					if (length >= 2) {
						// Keeps only the first two data bytes, the company identifier read
						// little-endian; the rest is skipped below.
						parsedBleAd.manufacturer = buffer.getShort();
						length -= 2;
					}
					break;

				default: // skip
					break;
			}
			// Skips any data a case did not consume, including all of an unhandled type, so the
			// next record starts at its length byte.
			if (length > 0) {
				buffer.position(buffer.position() + length);
			}
		}
		return parsedBleAd;
	}
}
