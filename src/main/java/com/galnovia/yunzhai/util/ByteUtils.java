/*
 * Appends values big-endian to an Apache HttpCore ByteArrayBuffer and returns each one's byte
 * count, still returning the count when the buffer is null so a layout can be sized before it is
 * written; it also converts byte arrays to and from uppercase hex strings.
 */
package com.galnovia.yunzhai.util;

import java.nio.ByteBuffer;

import org.apache.http.util.ByteArrayBuffer;

public class ByteUtils {
	public static void putItem(ByteArrayBuffer buff, Object item) {
		
		
	}

	public static int putByte(ByteArrayBuffer buff, byte item) {
		if(buff != null) {
			buff.append(item);
		}
		return 1;
	}

	public static int putChar(ByteArrayBuffer buff, char item) {
		if(buff != null) {
			byte[] bytes = ByteBuffer.allocate(2).putChar(item).array();
			buff.append(bytes, 0, 2);
		}
		return 2;
	}

	public static int putInt(ByteArrayBuffer buff, int item) {
		if(buff != null) {
			byte[] bytes = ByteBuffer.allocate(4).putInt(item).array();
			buff.append(bytes, 0, 4);
		}
		return 4;
	}

	public static int putLong(ByteArrayBuffer buff, long item) {
		if(buff != null) {
			byte[] bytes = ByteBuffer.allocate(8).putLong(item).array();
			buff.append(bytes, 0, 8);
		}
		return 8;
	}

	public static int putByteArray(ByteArrayBuffer buff, byte[] item) {
		if(buff != null) {
			buff.append(item, 0, item.length);
		}
		return item.length;
	}
	
	public static String getHexString( byte[] data ) throws Exception{
		String result = "";
		for( int i = 0; i < data.length; ++i ){
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte
			// 0x0A gives "10a", then "0a", then "0A".
			result += Integer.toString( ( data[i] & 0xff ) + 0x100, 16).substring( 1 ).toUpperCase();
		}
		return result;
	}
	
	public static byte[] hexStringToByteArray(String s) {
	    if (s == null) {
	        return null;
	    }
	    int len = s.length();
	    
	    byte[] data = new byte[len / 2];
	    
	    for (int i = 0; i < len; i += 2) {
	        // Each two characters make one byte, high digit first, so "7F" gives (7 << 4) + 15 =
	        // 127; the string needs an even length, since s.charAt(i+1) is read.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    
	    return data;
	}
}
