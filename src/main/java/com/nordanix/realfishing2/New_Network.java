/*
 * Keeps one static TCP connection to the game server and one receive buffer, shared by every
 * caller. connection() opens the socket once, and the receive methods fill recvBuf with exactly
 * the requested number of bytes. read() then slices bytes off the front of recvBuf, and
 * recvDataSize() reads a 4-byte length prefix. clear() closes the socket and streams and resets
 * the flag so that connection() can connect again.
 */
package com.nordanix.realfishing2;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class New_Network {
	
	//	Connect
	private static Socket 			socket = null;			// 소켓
	private static DataOutputStream dos = null;				// 데이터 전송 담당
	private static DataInputStream 	dis = null;				// 데이터 수신 담당
	public static final byte 	GAME_HEADER = 0x02;	
	private final static String 	LOG_TAG = "UnityNetwork";	// LogCat -> Tag 지정
	public static String 			GAME_NAME = "RealFishing 2014";

	// connection
	private static final String 	BP_SERVER_IP = "203.0.113.10";
	private static final int 		BP_SERVER_PORT = 6665;

	//	접속 여부
	private static boolean			bConnect = false;
	public static byte[] recvBuf = null;

	// Big-endian int from the last 4 bytes, zero-padded on the left if shorter
	private static int byteArrayToInt(byte[] b)
	{
		// Builds a 4-byte array, so {0x01,0x02} becomes {0,0,1,2} and yields 258, while longer
		// input keeps only its last four bytes.
		byte[] new_byte = new byte[Integer.SIZE / Byte.SIZE];
		for(int i = 0;i < Integer.SIZE / Byte.SIZE ; i++){
			if( (b.length + i) < (Integer.SIZE / Byte.SIZE) ){
				new_byte[i] = (byte)0;
			}else{
				new_byte[i] = b[b.length + i - (Integer.SIZE / Byte.SIZE)];
			}
		}
		ByteBuffer buff = ByteBuffer.wrap(new_byte);
		buff.order(ByteOrder.BIG_ENDIAN);
		return buff.getInt();
	}    
	
	
	// Getter
	public byte[] getRecvBuffer() { return recvBuf; }

	//	Functions ------//
	//	Connect functions
	//	서버 접속
	public static byte connection()
	{
		boolean result = true;

		Log.d(LOG_TAG, "bConnect : " + bConnect);

		// If a connection already exists, nothing happens and 1 is still returned.
		if( !bConnect )
		{
			try{
				//	접속
				socket = new Socket( System.getProperty("game.server.ip", BP_SERVER_IP), BP_SERVER_PORT );
				// A read that blocks for more than 30 seconds fails, and recvData turns that
				// failure into an IOException.
				socket.setSoTimeout(30000);
				dos    = new DataOutputStream( socket.getOutputStream() );
				dis    = new DataInputStream( socket.getInputStream() );
				
				bConnect = true;
				Log.d(LOG_TAG, "socket setting 성공" );
			}
			catch(Exception e){
				result = false;
			}
		}
		return (byte) (result ? 1 : 0);
	}

	//	데이터 견본 읽기
	public static byte[] read(int readBufSize) throws Exception
	{
		if( !bConnect ) {
			return null;
		}
		int bufLen;
		bufLen  = recvBuf.length;
		byte[] readBuf = new byte[readBufSize];
        // recvBuf must hold at least readBufSize bytes. For example, with 10 bytes buffered,
        // read(4) returns the first 4 and keeps the other 6.
        System.arraycopy(recvBuf, 0, readBuf, 0, readBufSize);		
        if(bufLen > readBufSize){
        	byte[] rBuf = new byte[bufLen - readBufSize];
    		System.arraycopy(recvBuf, readBufSize, rBuf, 0, bufLen - readBufSize);      		
    		recvBuf = rBuf;
        }else{
        	// When every buffered byte has been consumed, the buffer becomes null.
        	recvBuf = null;
        }
		return readBuf;
	}

	public static int recvDataSize()
	{ 
		// Returns -1 when the 4-byte prefix can't be read or when it decodes to a negative value.
		int	iSize = -1;

		byte[] retBuf = null;	
		try{
			retBuf = recvData(4);
		}
		catch (Exception e)
		{
			retBuf = null;
		}

		if( retBuf == null ) 
		{
			iSize = -1;
		}
		else
		{
			iSize = byteArrayToInt(retBuf);	
			if( iSize < 0 )
			{
				iSize = -1;
			}
		}
		return iSize;
	}
	public static byte[] recvData(int readSize) throws IOException
	{
		if( !bConnect ) 
		{	
			Log.d(LOG_TAG, "recvData -> null");
			return null;
		}

		byte[] readByte = null;

		try {
			Log.d(LOG_TAG, "recvData start ---->");
			readByte = new byte[readSize];
			// Blocks until all readSize bytes arrive. End of stream before that gives null, and
			// other errors are rethrown.
			dis.readFully(readByte, 0, readByte.length);
			Log.d(LOG_TAG, "readByte = " +  readByte.length);	
		} catch(EOFException eofe) {
			Log.d(LOG_TAG, " recvData EOFException : " + eofe.toString() );
			readByte = null;
		} catch (Exception e) {
			Log.d(LOG_TAG, " recvData Exception : " + e.toString() );
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}		
		
		Log.d(LOG_TAG, "recvData end --------> ");
		return readByte;
	}
	
    // 서버로 받기
	public static boolean receive(int recvDataSize, int nKind)
	{
		try {
			//	수신
			Log.d(LOG_TAG, "receive start");
			recvBuf = recvData(recvDataSize);
		} catch (Exception e) {
			Log.e(LOG_TAG, " receive Error = " + e.toString() + " , " + nKind );
			return false;
		}
		
		// A failed read and end of stream both leave false.
		return recvBuf != null;
	}
	
	public static boolean receiveSize(int recvDataSize) {		
        try {
			//	수신
			recvBuf = recvData(recvDataSize);
			
			Log.d(LOG_TAG, "receiveSize : " + recvBuf[4]);
		} catch (Exception e) {
			Log.e(LOG_TAG, " receive Error2222 = " + e.toString() );
			return false;
		}
		
		return true;
	}
	
	
	//	데이터 전송
	public static boolean write(final byte[] writeBuf, int writeBufSize) throws Exception
	{
		if( !bConnect )
		{
			return false;
		}

		try
		{		
			// Sends the whole array and reports failure as false instead of throwing.
			dos.write(writeBuf);

		} catch(Exception e) {
			return false;
		}
		return true;
	}


	//	초기화
	public static void clear()
	{
		try
		{
			if( socket != null )
			{
				// The socket is closed before the streams, and errors from the stream closes are
				// ignored.
				socket.close();
				socket = null;
				
				if(dis != null)
				{
					try{
						dis.close();
						dis = null;
					}catch(Exception e){

					}
				}
				
				if( dos != null )
				{
					try{
						dos.close();
						dos=null;
					}catch(Exception e){

					}
				}				
				
				// The flag is reset only when a socket existed.
				bConnect = false;
				Log.d(LOG_TAG, "clear -> bConnect : " + bConnect);
			}
			System.gc();
			Runtime.getRuntime().gc();
		}
		catch(Exception e){

		}
	}



	/**
	 * Reports the flag that connection() sets and clear() resets.
	 */
	public static boolean isConnect() { return bConnect; }
}
