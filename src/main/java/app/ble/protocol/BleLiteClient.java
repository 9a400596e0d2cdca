/*
 * Frames requests into length-prefixed packets, writes them over a SocketServer session and reads
 * framed replies into BleResponse objects. open creates the session that every later call uses, so
 * it must come first, and close ends it. Outgoing frames are a 2-byte little-endian total length,
 * then command, subcommand and encoded params. Replies are read length first, then the rest goes
 * into a 1024-byte buffer.
 */
package app.ble.protocol;

import app.Logger;
import app.socket.SessionInfo;
import app.socket.SocketServer;

public class BleLiteClient {
	private SocketServer m_SocketDriver = null;
	private SessionInfo m_Socket = null;
	private byte[] m_Buffer = null;
	private boolean m_SocketErrorReport = false;
	
	public BleLiteClient(SocketServer ss)
	{
		m_SocketDriver = ss;
		m_Socket = null;		
	}
	
	static void logWarning(String msg, int level)
	{
		Logger.log("BleLite_Main", msg, level); 
	}
	
	public int configure(int timeoutMilliSecond)
	{
		return m_SocketDriver.setTimeout(m_Socket, timeoutMilliSecond);
	}
	
	public int open(String sourceAddress, int sourcePort, String remoteaddress, int connectType, int abilityConnect, int secondstimeout)
	{		
		m_Socket = m_SocketDriver.openSession(sourceAddress, sourcePort, remoteaddress, connectType, abilityConnect, secondstimeout);

		// A non-zero result marks the open as failed, yet m_Socket keeps the returned session
		// either way.
		if(m_Socket.result != 0)
		{	
			logWarning("OpenSocket fail", 1);
			return -1;
		}
		return 0;
	}
	
	public int close()
	{
		if(m_Socket != null) {
			if(m_SocketDriver.closeSession(m_Socket) != 0) {
				logWarning("CloseSocket fail", 1);
				return -1;
			}	
		}
		else {
			logWarning("Socket not open!", 1);
		}
		
		return 0;
	}
	
	// 出错一次之后一直返回 true, 且不再重复打印
	public boolean isDisconnected()
	{
		// Once m_SocketErrorReport is set, the checks are skipped and bRet stays true; no method
		// here clears the flag.
		boolean bRet = true;
		if(!m_SocketErrorReport) {
			if(m_SocketDriver == null) {
				bRet = true;
				logWarning("Socket is null!", 1);
				m_SocketErrorReport = true;
			} else if (!m_SocketDriver.isConnected(m_Socket) ) {
				bRet = true;
				logWarning("Socket is not connect!", 1);
				m_SocketErrorReport = true;			
			} else {
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	public int send(BleRequest request)
	{
		byte[] dat = new byte[1024];
		// Bytes 0 and 1 hold command and subcommand, so params start at offset 2; writeFrame
		// prepends the length.
		int offset = 2;
		
		dat[0] = (byte) ((request.command) & 0xFF);
		dat[1] = (byte) ((request.subCommand) & 0xFF);
		
		for(BleParam param : request.params) {
			switch(param.type) {
			case 1:
				// A short is sent as one byte, so any non-zero high byte returns -1: 0x0105 fails,
				// while 0x0045 writes 45.
				if((byte) ((param.getShortValue() >> 8) & 0xFF) != 0 || offset + 1 > dat.length) {
					return -1;
				}
				dat[offset++] = (byte) (param.getShortValue() & 0xFF);
				break;
			case 2:
				if((byte) ((param.getIntValue() >> 16) & 0xFF) != 0 || offset + 2 > dat.length) {
					return -1;
				}
				for(int i=0; i<2; i++) {
					dat[offset++] = (byte) ((param.getIntValue()>>i*8) & 0xFF);	
				}
				break;			
			case 3:
				// A long is sent as four little-endian bytes, e.g. 0x12345678 becomes 78 56 34 12;
				// -1 is returned if bits 32 to 39 are set.
				if((byte) ((param.getLongValue() >> 32) & 0xFF) != 0 || offset + 4 > dat.length) {
					return -1;
				}
				for(int i=0; i<4; i++) {
					dat[offset++] = (byte) ((param.getLongValue()>>i*8) & 0xFF);	
				}
				break;			
			case 4:
				// The string goes out as a one-byte length followed by its bytes in the platform
				// default charset, so more than 255 bytes returns -1.
				byte[] utfBytes = param.getStringValue().getBytes();
				if(utfBytes.length > 255 || offset + 1 + utfBytes.length > dat.length) {
					return -1;
				}
				dat[offset++] = (byte) (utfBytes.length & 0xFF);	
				for(int i=0; i<utfBytes.length; i++) {
					dat[offset++] = utfBytes[i];						
				}
				break;					
			}
		}
		return writeFrame(dat, 0, offset);
	}
	
	private int writeFrame(byte[] dat, int offset, int n)
	{		
		int ret;
		if(isDisconnected()==true) {
			return -2;
		}
		
		// The length counts its own two bytes: 5 data bytes go out as 07 00 followed by those 5
		// bytes.
		byte[] frame = new byte[n+2];

		System.arraycopy(encodeLength(n+2), 0, frame, 0, 2);
		System.arraycopy(dat, offset, frame, 2, n);
		
		//写发送
		ret = m_SocketDriver.writeData(m_Socket, frame, 0, frame.length);		
		return ret;	
	}
	
	/**
	 * Returns -2 when disconnected, and -1 on a failed read, a bad length or a missing or short
	 * payload array. Byte 4 is a status, and the nr-5 bytes after it are copied into the caller's
	 * response.payload.
	 */
	public int readResponse(BleResponse response)
	{	
		if(isDisconnected() == true) {
			return -2;  //连接失败
		}		
		int nr = 0;
		m_Buffer = new byte[1024];
		if (m_SocketDriver.readData(m_Socket, m_Buffer, 0, 2) != 0){ //解析长度
			return -1;
		}
		nr = bytesToInt(m_Buffer); //解析长度
		// A length below 2 or above 1024 is rejected before the second read, so the frame always
		// fits m_Buffer.
		if (nr < 2 || nr > m_Buffer.length) {
			return -1;
		}
		response.frameLength = nr;
		if (m_SocketDriver.readData(m_Socket, m_Buffer, 2, nr-2) != 0) //解析数据
			return -1;
		
		response.command = toUnsigned(m_Buffer[2]);
		response.subCommand = toUnsigned(m_Buffer[3]);
		response.status = toUnsigned(m_Buffer[4]);
		response.payloadLength = nr-5;
		if(response.payloadLength>0) {
			if (response.payload == null || response.payload.length < nr-5) {
				return -1;
			}
			System.arraycopy(m_Buffer, 5, response.payload, 0, nr-5);
		}
		return 0;
	}
	
	/**
	 * Same framing as readResponse without a status byte, so the payload starts at byte 4 and is
	 * nr-4 long; there is no isDisconnected check.
	 */
	public int readBasicResponse(BleResponse response)
	{		
		int nr = 0;
		m_Buffer = new byte[1024];
		if (m_SocketDriver.readData(m_Socket, m_Buffer, 0, 2) != 0){ //解析长度
			return -1;
		}
		nr = bytesToInt(m_Buffer); //解析长度
		if (nr < 2 || nr > m_Buffer.length) {
			return -1;
		}
		response.frameLength = nr;
		if (m_SocketDriver.readData(m_Socket, m_Buffer, 2, nr-2) != 0) //解析数据
			return -1;
		
		response.command = toUnsigned(m_Buffer[2]);
		response.subCommand = toUnsigned(m_Buffer[3]);
		response.payloadLength = nr-4;
		if(response.payloadLength>0) {
			if (response.payload == null || response.payload.length < nr-4) {
				return -1;
			}
			System.arraycopy(m_Buffer, 4, response.payload, 0, nr-4);
		}
		return 0;
	}
	
	/**
	 * Low byte first: 300 (0x012C) gives 2C 01.
	 */
	private byte[] encodeLength(int length) 
	{ 
		byte[] len = new byte[2];
		len[1] = (byte) ((length >> 8) & 0xFF);
		len[0] = (byte) ((length >> 0) & 0xFF);
		return len;
	}

	/**************************************************
	 ** 
	 ** Conversion Functions
	 **
	***************************************************/
	public static short toUnsigned(byte b)
	{
		// Masking maps a signed byte into 0 to 255, e.g. -1 gives 255.
		short uValue = 0xFF;
		return (short) (b & uValue);
	}
	
	public static int bytesToInt(byte[] buffer)
	{
		int iValue = 0;
		for(int i=0; i<2; i++) {
			iValue += ((int) buffer[i] & 0xFF) << (i*8);
		}
		return iValue;
	}
	
	public static long bytesToLong(byte[] buffer)
	{
		long iValue = 0L;
		for(int i=0; i<4; i++) {
			iValue += ((long) ((int) buffer[i] & 0xFF)) << (i*8);
		}
		return iValue;
	}
	
	/**
	 * Each byte is cast to char with sign extension, so bytes 0 to 127 map to ASCII, while higher
	 * bytes become chars from U+FF80 up. Every call also logs the result at error level.
	 */
	public static String bytesToString(byte[] buffer)
	{
		String lValue = new String();
		for(int i=0; i<buffer.length; i++) {
			lValue += (char) buffer[i];
		}
		logWarning("byteToString lValue"+lValue+" length"+buffer.length, 0);
		return lValue;
	}

	
}
