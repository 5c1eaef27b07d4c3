/*
 * Builds, sends and reads one request-and-reply exchange with a game server on a worker thread,
 * for two packet kinds: an in-app purchase record and a tutorial-end notice. connect() starts a
 * thread whose run() opens the link through New_Network and then loops. In the loop,
 * onDrawNetProcess sends once in CONNECTED, read() parses the reply in RECEIVING, and the next
 * pass in RECEIVED closes the link and returns a result code. Most state is static and shared
 * between the caller's thread and the worker, including m_nState, m_bConnect, PacketResult and the
 * shared byte buffer buff. nNetKind must be set before connect(), because it picks both the packet
 * that is sent and how the reply is read.
 */
package com.nordanix.realfishing2;

import android.content.Context;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class New_NetworkMgr implements Runnable
{
    
    private static final String LOG_TAG = "UnityNetworkMgr";
    public static final int PACKET_H_USE_COIN            = 2;
    public static final int PACKET_H_RECV_QUESTINFO = 3;
    public static final int PACKET_H_QUESTCLEAR = 4;    // 퀘스트 클리어 했을 경우
    public static final int PACKET_H_DAILYGIFT = 5;
    public static final int PACKET_H_TUTORIALEND = 8;
    public static final int PACKET_H_IAP_RECORD = 17;
    public static final int PACKET_H_IDLE                   = 110;
    public static final int PACKET_H_CLOSE             = 0;    // 종료
    public static final int PACKET_H_SERVER_ERROR      = 117;
    public static final int PACKET_H_SMS			= 100;
    public static final int PACKET_H_SMSCONFIRM		= 101;
    public static final int PACKET_H_NOTICE			= 102;
    public static final int PACKET_H_GET_PRESENT	= 103;
    
    public static final int PACKET_H_UPDATE_NOTICE  = 106;
    public static final int PACKET_H_BLACKLIST		= 99;
    
    /**
     * State values held in m_nState; the worker loop reacts only to CONNECTING, CONNECTED,
     * RECEIVING and RECEIVED.
     */
    public static final int        INITIAL        = 0;
    public static final int        CONNECTING     = 1;
    public static final int        CONNECTED      = 2;
    public static final int        WAITING        = 3;
    public static final int        CHARGED        = 4;
    public static final int        CHARGEERROR    = 5;
    public static final int		  SENDING		 = 6;
    public static final int		  RECEIVING		 = 7;
    public static final int 	  RECEIVED		 = 8;
    public static final int		  NETWORKERROR	 = 9;
    public static final int		  DISCONNECT	 = 10;
    public static final int 	  NET_ERR_UPGRADE	 = 11;
    
    /**
     * Static and written by both the starting thread and the worker thread; disconnect() and the
     * loop both read it to decide what happens next.
     */
    public static int m_nState;    
    
    private static int m_nHeader;
    /**
     * Holds the outgoing frame while sending; receiveResult then replaces it with the reply body,
     * so read() and getReceivedData() see the reply only after a successful receive.
     */
    private static byte[]            buff;
    public static Context            context;
    
    public static int m_nNoticeResult = 0;
    public static int m_nCount = 0;
    public static int m_nCoin = 0;
    
    public static String            m_strNotice = null;
    public static String			m_strUrl    = null;
    
    public static ArrayList<Integer> m_arIndex = new ArrayList<Integer>();
    public static ArrayList<Integer> m_arAmount = new ArrayList<Integer>();
    
    /**
     * Set true by disconnect() and by connect() when there is no user index, and set false on a
     * successful connect, so callers can poll it to learn the exchange has ended.
     */
    public static boolean            PacketResult    = false;         //패킷 교환 완료 여부
    /**
     * Must be set to PACKET_H_IAP_RECORD or PACKET_H_TUTORIALEND before connect(); SendPacketValue
     * sends nothing for any other value.
     */
    public int    nNetKind        = 0;            // 패킷의 종류 구분
    
    /**
     * Unsigned sum of the plain payload bytes, filled by buildSendPacket and written into the
     * frame header by send().
     */
    private int totalSize = 0; // 공통패킷을 제외한 패킷실제 데이터 사이즈
    
    /**
     * Last value returned by onDrawNetProcess: -1 while in progress, -1000 on timeout, or the
     * final result code.
     */
    public static int networkState = 0; //네트워크 상태
    
    //---------------------
    public int m_nResult = 0;
	/**
	 * Parallel to itemPrice and indexed by purchaseItem, so that index must lie in 0..5.
	 */
	private final String[] itemPriceName =
	{
		"BUCKS 100",
		"BUCKS 200",
		"BUCKS 480",
		"BUCKS 750",
		"BUCKS 1330",
		"BUCKS 3300"
	};
	
	/**
	 * Price sent for each purchase index, paired by position with itemPriceName.
	 */
	private final int[] itemPrice =
	{
			5000,
			10000,
			20000,
			30000,
			50000,
			100000
	};
	
    public boolean m_bCharge;
    public int logSyncBucks = 0;
    public int logCurBucks = 0;
    /**
     * Keeps the worker loop in run() alive; only connectToServer sets it true, and disconnect()
     * clears it to end the loop.
     */
    public  static boolean            m_bConnect;
    
    public boolean blacklist;
    
    
    /**
     * Stores the context in a static field and starts disconnected, so disconnect() returns early
     * until a connection has been made.
     */
    public New_NetworkMgr(Context context)
    {
        New_NetworkMgr.context = context;
        m_bConnect    = false;
        m_bCharge    = false;
        blacklist    = false;
        m_nState    = DISCONNECT;
    }
    
    /**
     * Set when connect() starts a session; onDrawNetProcess measures its 30-second limit from this
     * value, in seconds.
     */
    public long m_lDisconnectTime;
    public long m_lconnectTime;
    public int m_iNetworkFrame = 0;
    
    /**
     * Starts one exchange on a new thread; the caller must have set nNetKind and the activity's
     * user fields first.
     */
    public void connect()
    {
    	Log.d(LOG_TAG, "Connect userIndex : " + UnityPlayerNativeActivity.mMainActivity.userIndex);
    	Log.d(LOG_TAG, "Connect idfa : " + UnityPlayerNativeActivity.mMainActivity.idfa);
    	Log.d(LOG_TAG, "Connect fbID : " + UnityPlayerNativeActivity.mMainActivity.faceBookID);
    	
    	// A user index of zero or less skips the network entirely and marks the exchange finished
    	// at once with nTest set to 999.
    	if(UnityPlayerNativeActivity.mMainActivity.userIndex > 0)
    	{
    		m_lDisconnectTime = System.currentTimeMillis()/1000;
        	m_nState = CONNECTING;
            new Thread(this).start();
    	}
    	else
    	{
    		PacketResult = true;
    		nTest = 999;
    	}        
    }

    /**
     * Worker body: connect once, then poll every 100 ms until m_bConnect is cleared by
     * disconnect(), which happens on timeout, on failure or after the reply is handled.
     */
    @Override
    public void run()
    {   	
    	Log.d(LOG_TAG, "--------- Network Start -----------");
    	
           try
           {
        	   Log.d(LOG_TAG, "NetworkMgr run m_nState : " + m_nState);
        	   
        	   if ( m_nState == CONNECTING )
        	   {
        		   Log.d(LOG_TAG, "m_nState == CONNECTING");
                   connectToServer();
               }
        	   
        	   // Each pass is one step of the cycle CONNECTED → send → RECEIVING → read → RECEIVED
        	   // → disconnect. If read() fails, the state stays WAITING, which onDrawNetProcess
        	   // ignores, so only the 30-second timeout then ends the loop.
        	   while ( m_bConnect )
    		   {
        		   Thread.yield();

        		   // 네트워크 상태를 가져오고..
    	           networkState = onDrawNetProcess();

    	           // 패킷을 보낸 뒤 수신 대기 상태이면
    	           if ( m_nState == RECEIVING )
    	           {
    	        	   // 다시 WAITING 모드로 들어간다.
    	               m_nState = WAITING;
    	               
    	               // 받은 패킷을 처리해서 완료되면,
    	               if ( read() )
    	               {    
    	                   // 다음 패킷 (네트워크 상태)을 기다린다.
    	            	   m_nState = RECEIVED;
    	               }
    	           }
    	           
    	           Thread.sleep(100);
    		   }

           } 
           catch (Exception e)
           {
        	   disconnect();
           }
        
    }
    
    /**
     * New_Network.connection() returning 1 counts as success; any other value or an exception
     * leaves the manager disconnected, so run() skips its loop.
     */
    public void connectToServer()
    {
    	
    	try
        {    		
    		Log.d(LOG_TAG, "접속 시도.......");
    		int res = New_Network.connection();
    		Log.d(LOG_TAG, "접속 결과 : " + res);
    		if ( res == 1 )
            {
            	Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결성공!");
                m_nState = CONNECTED;
    			m_bConnect = true;
    			PacketResult = false;
    		}
    		else
    		{
    			Log.d(LOG_TAG, "connectToServer() -> 네트워크 연결실패!");
     			disconnect();
    		}
    		
        }
        catch (Exception e)
        {
        	Log.d(LOG_TAG, "connectToServer() -> Exception");
            disconnect();
        }
        // Runs on both success and failure.
        m_iNetworkFrame = 0;
    }  
    
    /**
     * Frames the XOR-encoded payload behind a fixed 340-byte header and writes it. The header
     * argument is only logged, because the packet type bytes are already inside data. Success
     * moves the state to RECEIVING so the worker loop reads the reply next.
     */
    public void send(int header, byte[] data, int len)
    {
    	Log.d(LOG_TAG, "Data Sending ----> Start");
    	Log.d(LOG_TAG, "header : " + header + " data Len : " + len);

    	try
    	{				  
    		int offset = 0;
    		// 전체 버퍼의 사이즈를 구한다.
    		int sizeSum = len + 340;
    		byte[] byteXorTemp = null;

    		// 전체를 감싸고 있는 버퍼생성
    		buff = new byte[sizeSum];

    		byte[] strTempByte = null;
    		// 패킷헤더
    		byteXorTemp = byteXor("PNJNHCON2".getBytes(),"PNJNHCON2".getBytes().length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, "PNJNHCON2".getBytes().length);
    		offset += "PNJNHCON2".getBytes().length;
    		// XOR with the same key applied twice gives back the input, so each field is
    		// re-encoded here only to log its plain value; the bytes already copied into buff stay
    		// encoded.
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "PNJNHCON2 복호화 : " + new String(byteXorTemp,"EUC-KR"));
    		// 장바구니
    		byteXorTemp = byteXor("ADM".getBytes(), "ADM".getBytes().length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, "ADM".getBytes().length);
    		offset += "ADM".getBytes().length;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "ADM 복호화 : " + new String(byteXorTemp, "EUC-KR"));

    		// FaceBook ID

    		strTempByte = UnityPlayerNativeActivity.mMainActivity.faceBookID.getBytes();
    		Log.d(LOG_TAG, "FaceBook ID : " + new String(strTempByte));

    		byteXorTemp = byteXor(strTempByte,strTempByte.length, 1559);	    		
    		System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
    		// The offset advances by the fixed slot width, not by the ID length, and the unused
    		// bytes of the slot stay zero because buff is freshly allocated.
    		offset += 200;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1559);
    		Log.d(LOG_TAG, "facebook ID 복호화 : " + new String(byteXorTemp));
    		
    		strTempByte = UnityPlayerNativeActivity.mMainActivity.idfa.getBytes();
    		byteXorTemp = byteXor(strTempByte,strTempByte.length, 1559);	    		
    		System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
    		offset += 100;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1559);
    		Log.d(LOG_TAG, "idfa 복호화 : " + new String(byteXorTemp));
    		
    		
    		// 유저 인덱스
    		byteXorTemp = byteXor(int2byte(UnityPlayerNativeActivity.mMainActivity.userIndex),int2byte(UnityPlayerNativeActivity.mMainActivity.userIndex).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, 4);
    		offset += 4;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "userIndex 복호화 : " + byte2int(byteXorTemp));
    		// 게임버전
    		byteXorTemp = byteXor(int2byte(UnityPlayerNativeActivity.mMainActivity.gameVersion),int2byte(UnityPlayerNativeActivity.mMainActivity.gameVersion).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, 4);
    		offset += 4;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "게임버전 복호화 : " + byte2int(byteXorTemp));
    		// 게임아이디
    		byteXorTemp = byteXor(int2byte(UnityPlayerNativeActivity.mMainActivity.gameID),int2byte(UnityPlayerNativeActivity.mMainActivity.gameID).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, 4);
    		offset += 4;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "게임아이디 복호화 : " + byte2int(byteXorTemp));
    		// 데이터 크기 -> 통합 패킷을 제외한 데이터의 크기 
    		byteXorTemp = byteXor(int2byte(totalSize),int2byte(totalSize).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, 4);
    		offset += 4;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "공통패킷을 제외한 패킷실제 데이터 사이즈 복호화 : " + byte2int(byteXorTemp));
    		// 표준 시간으로 로그인 시간을 기록한다.
    		byteXorTemp = byteXor(Long2byte(GetUTCTime()),Long2byte(GetUTCTime()).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, byteXorTemp.length);
    		offset += Long2byte(GetUTCTime()).length;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "표준시간 복호화 : " + byte2Long(byteXorTemp));
    		// 공통패킷을 제외한 패킷 데이터의 사이즈
    		byteXorTemp = byteXor(int2byte(len),int2byte(len).length, 1547);
    		System.arraycopy(byteXorTemp, 0, buff, offset, 4);
    		offset += 4;
    		byteXorTemp = byteXor(byteXorTemp,byteXorTemp.length, 1547);
    		Log.d(LOG_TAG, "공통패킷을 제외한 남은 패킷사이즈 : " + byte2int(byteXorTemp));

    		Log.d(LOG_TAG, "End ------------------------------ : " + new String(byteXor(data,data.length, 1559),"EUC-KR"));
    		try {
    			System.arraycopy(data, 0, buff, offset, len);
    		} catch (NullPointerException e) {
    			Log.d(LOG_TAG, "Send Error : " + e);
    		}
    		    		

    		// 사실상 위에서 모든 패킷 만들기 작업 끝, 게임 서버로 보낸다.
    		if (New_Network.write(buff,0) )
    		{
    			m_nState = RECEIVING;
    		}
    		else
    		{
    			Log.d(LOG_TAG, "write error");
    			m_nState = NETWORKERROR;
    		}
    		
    	}
    	catch(Exception e)
    	{
    		Log.d(LOG_TAG, "send() Exception : " + e);
    		m_nState = NETWORKERROR;
    	}
    	
    }
    
    /**
     * Picks the payload for nNetKind. Both kinds are sent with PACKET_H_USE_COIN, which appears
     * only in the log inside send().
     */
    private void SendPacketValue() {
    	
    	Log.d(LOG_TAG, "Into Send PacketValue : " + nNetKind);

    	// 코인 구매 결과
    	if(nNetKind == PACKET_H_IAP_RECORD)
    	{
    		Log.d(LOG_TAG, "과금 완료 패킷을 보내자.......");
    		// Same length formula as in buildSendPacket, so send() copies the whole payload.
    		int sendPacketSize = UnityPlayerNativeActivity.mMainActivity.purLen+98+4+UnityPlayerNativeActivity.mMainActivity.signLen+1;
    		send(PACKET_H_USE_COIN, buildSendPacket(PACKET_H_IAP_RECORD), sendPacketSize);
    	}
    	
    	// 튜토리얼 완료 패킷 보내기
    	else if(nNetKind == PACKET_H_TUTORIALEND)
    	{
    		send(PACKET_H_USE_COIN, buildSendPacket(PACKET_H_TUTORIALEND), 2);
    	}    	
    	
	}

	/**
	 * Called once per loop pass; returns -1 until a final result exists. After the 30-second limit
	 * it returns -1000. For a purchase it returns 3 when m_nResult is 1 and 4 otherwise; for the
	 * tutorial it returns m_nResult itself.
	 */
	public int onDrawNetProcess()
    {
        int param = -1;
        
        m_lconnectTime = System.currentTimeMillis()/1000;
        
        // 30초간 커넥션이 없으면 접속 끊는다
        if(m_lconnectTime - m_lDisconnectTime > 30)
        {
        	// 접속 끊는다
        	disconnect();
        	
        	param = -1000;
        }
        else
        {
        	Log.d(LOG_TAG, "PacketResult : " + PacketResult);

            Log.d(LOG_TAG, "netWorkState : " + getState());

            // 연결 준비가 끝나면
            switch(getState())
            {
            
                // 서버 연결 완료
                case CONNECTED :
                	Log.d(LOG_TAG, "Connected --> SendPacket Type : " + nNetKind);
                	
                	// 이 부분에서 어떤 패킷을 보낼지 결정해야 한다.
                	SendPacketValue();
                    // 패킷을 전달(결과값을 받을 준비)
                    break;

                // 메시지 받기 완료 상태
                case RECEIVED :
                	Log.d(LOG_TAG, "New_NetworkMgr.RECEIVED: 받기 완료 " + nNetKind);
                    
                    // 패킷을 다 받았다면, 접속을 종료한다.
                    disconnect();

                    // 과금 완료의 경우
                    if(nNetKind == PACKET_H_IAP_RECORD)
                    {
                        byte[] myCoin = new byte[4];
                        
                        // Reply bytes 2..5 are the same coin value read() parsed from buff,
                        // because buff was copied from recvBuf starting at offset 0.
                        System.arraycopy(New_Network.recvBuf, 2, myCoin, 0, 4);
                        
                        Log.d(LOG_TAG, "과금 구매 확인 코드 resultCode : " + m_nResult + " myCoin : " + byte2int(myCoin));

						if(m_nResult == 1) {
							param = 3;
						} else {
							param = 4;
						}
                    }
                    
                    // 튜토리얼 완료의 경우
                    else if (nNetKind == PACKET_H_TUTORIALEND) {
                    	Log.d(LOG_TAG, "튜토리얼 끝...");
                    	param = m_nResult;
                    }
                    
                    break;
            }
        }
        
        return param;
    }
    
	
    
// 보낼 패킷의 데이터를 만든다.. 데이터 합계를 totalSize에 기록하고 암호화된 버퍼를 돌려준다.
	private byte[]  buildSendPacket(int state)
	{
		// Fills a fresh array, sets totalSize as the unsigned byte sum of the plain bytes, then
		// returns a copy XOR-encoded with the payload key. For the tutorial packet the payload is
		// [2, 8], so totalSize = 10.
		Log.d(LOG_TAG, "buildSendPacket : " + state);
		
		int finalOffSet = 0;
		byte[] data = null;
		
		switch(state){

		// 과금 완료 확인 패킷
		case PACKET_H_IAP_RECORD :
		{			
			finalOffSet = UnityPlayerNativeActivity.mMainActivity.purLen+98+4+UnityPlayerNativeActivity.mMainActivity.signLen+1;
			data = makeSendBuffer( finalOffSet);
			
			sendIAPData( data, 0);

			break;
		}
		
		// 튜토리얼 완료 패킷
		case PACKET_H_TUTORIALEND:
			
			finalOffSet = 2;
			
			data = makeSendBuffer(finalOffSet);
			
			data[0] = (byte)PACKET_H_USE_COIN;
			data[1] = (byte)PACKET_H_TUTORIALEND;
			break; 
		}
		
		// 전체 패킷을 unsigned 값으로 합산
		totalSize = 0;
		// Adding 256 turns each negative signed byte into its unsigned value, so a byte of -1
		// counts as 255.
		for(int i=0; i<finalOffSet; i++) {
			
			int value = data[i];
			
			if(data[i] < 0) {
				value += 256;
			}
			
			totalSize += value;
		}
		
		// 주석 하지 마시기 바랍니다.
		byte[] byteXor = byteXor(data,data.length, 1559);
		Log.d(LOG_TAG, "Send Data Length = " + data.length);
		return  byteXor;
	}
	
	/**
	 * Encodes today's local date as the yyyyMMdd number, which has at most eight digits and so
	 * always fits an int, in four little-endian bytes.
	 */
	private byte[] clientTime() {
		
		long now = System.currentTimeMillis();   
		Date date = new Date(now);
		SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyyMMdd");
		String strCurDate = curDateFormat.format(date);
		
		int tempInt = Integer.parseInt(strCurDate);
		
		return int2byte(tempInt);
	}
	
	// 아이템 패킷을 만들기.
	private int sendIAPData(byte[] data, int offSet) {
		
		// Writes the purchase payload from offset 0 and returns the index of the final zero byte.
		// The fixed part is 98 bytes (2 type bytes, index, price, two 40-byte slots, date and
		// purLen), so purLen 300 and signLen 344 give a size of 300+98+4+344+1 = 747 and a return
		// value of 746.
		int  sIndex;
		int  sCharge;
		String sChargeCode;
		String sChargeStr;
		
		int i = offSet;
		
		// Indexes itemPrice, itemPriceName and product_id, so it must be 0..5 for all three
		// arrays.
		sIndex = UnityPlayerNativeActivity.mMainActivity.purchaseItem;
		data[i++] = (byte) PACKET_H_USE_COIN;		
		data[i++] = (byte) PACKET_H_IAP_RECORD;
		
		Log.d(LOG_TAG, "sIndex : " + sIndex);

		// 아이템 종류 추가 구매 상품 인덱스 + 6
		for ( int k = 0; k < 4; k++ )
		{							
			// Sent as the purchase index plus 6, so index 2 goes out as 8.
			data[i++] = int2byte(sIndex+6)[k];
		}
		
		// 가격
		sCharge = itemPrice[sIndex];
		Log.d(LOG_TAG, "sCharge : " + sCharge);
		for ( int k = 0; k < 4; k++ )
		{			
			data[i++] = int2byte(sCharge)[k];
		}
		
		
		// ItemCode (40 바이트 고정)
		sChargeCode = itemPriceName[sIndex];
		Log.d(LOG_TAG, "sChargeCode : " + sChargeCode);
		byte[] tempByte = sChargeCode.getBytes();		
		// Strings fill the 40-byte slot from its start and the rest stays zero; the index then
		// jumps the full 40 bytes.
		System.arraycopy(tempByte, 0, data, i, tempByte.length);		
		i += 40;
		
		// ItemString (40 바이트 고정)
		sChargeStr = UnityPlayerNativeActivity.product_id[sIndex];
		
		Log.d(LOG_TAG, "sChargeStr : " + sChargeStr);
		tempByte = sChargeStr.getBytes();		
		System.arraycopy(tempByte, 0, data, i, tempByte.length);		
		i += 40;
		
		System.arraycopy(clientTime(),0, data, i, 4);		
		i += 4;
		
		
		// Purchase Data
		// purLen
		Log.d(LOG_TAG, "purLen : " + UnityPlayerNativeActivity.mMainActivity.purLen);
		for ( int k = 0; k < 4; k++ ) {
			data[i++] = int2byte(UnityPlayerNativeActivity.mMainActivity.purLen)[k];
		}
		
		// purData
		Log.d(LOG_TAG, "purData : " + UnityPlayerNativeActivity.mMainActivity.purData);
		System.arraycopy(UnityPlayerNativeActivity.mMainActivity.purData.getBytes(), 0, data, i, UnityPlayerNativeActivity.mMainActivity.purData.getBytes().length);
		// The index moves by purLen rather than by the copied length, so purLen must equal
		// purData's byte count for the later fields to land where the size formula expects.
		i += UnityPlayerNativeActivity.mMainActivity.purLen;		
		
		// signLen
		Log.d(LOG_TAG, "signLen : " + UnityPlayerNativeActivity.mMainActivity.signLen);
		for ( int k = 0; k < 4; k++ ) {
			data[i++] = int2byte(UnityPlayerNativeActivity.mMainActivity.signLen)[k];
		}
		
		// signData
		Log.d(LOG_TAG, "signData : " + UnityPlayerNativeActivity.mMainActivity.signData);
		System.arraycopy(UnityPlayerNativeActivity.mMainActivity.signData.getBytes(), 0, data, i, UnityPlayerNativeActivity.mMainActivity.signData.getBytes().length);		
		i += UnityPlayerNativeActivity.mMainActivity.signLen;
		
		// 마지막 바이트
		data[i] = 0;
				
		// The zero written just before this sits at the last position, size minus one, of the
		// buffer from buildSendPacket.
		Log.d(LOG_TAG, "sendData final offset : " + i);		
		return i;
	}
	
	
    /**
     * Does nothing more when already disconnected. Otherwise it ends the worker loop, marks the
     * exchange finished and clears New_Network, and any exception from the clear is ignored.
     */
    public static void disconnect()
    {
    	Log.d(LOG_TAG, "disconnect() : " + m_nState + " == 10 && " + m_bConnect + " == false");
    	
    	if (m_nState==DISCONNECT && !m_bConnect)
    	{
    		m_nState = DISCONNECT;
    		return;
    	}
    	
        try
        {
        	m_nState = DISCONNECT;        	
        	m_bConnect = false;
        	PacketResult = true;
        	
        	New_Network.clear();
        }
        catch (Exception e) { }
        
    }
    
    /**
     * Little-endian read of four bytes at off: [0x2C, 0x01, 0, 0] gives 300.
     */
    public int byteToInt (byte[] bytes, int off)
    {
        return ( ((bytes[off+3]&0xFF)<<24) + ((bytes[off+2]&0xFF)<<16)
                + ((bytes[off+1]&0xFF)<<8) + (bytes[off]&0xFF) );
    }
    
    /**
     * Returns true when the reply is handled, which moves the state to RECEIVED. Only the purchase
     * kind actually receives and parses bytes; the idle kind, the tutorial kind and unknown kinds
     * return true without reading.
     */
    public boolean read()
    {
        boolean ret = false;
        // Byte 0 of the reply is its header, so the result byte is at 1 and the coin int at 2..5.
        int offset = 1;
        
        try
        {
            // 받은 패킷에서 결과 값을 가져온다.
        	if ( nNetKind == PACKET_H_CLOSE ) // none 타입일때는 처리하지 않는다.
        	{
        		ret = false;
        	}
        	else if ( nNetKind == PACKET_H_IDLE) // 아무 결과 값을 필요로 하지 않을떄
        	{
        		ret = true;
        	}
        	else if ( nNetKind == PACKET_H_IAP_RECORD )
        	{        		
        		// 코인 충전의 결과값 파싱한다.        		
        		if (receiveResult(PACKET_H_IAP_RECORD) == -1)
        		{
        			return false;
        		}
        		
        		// A signed byte, and the value 1 means success both here and in onDrawNetProcess.
        		m_nResult = buff[offset++];

        		m_nCoin = byte2int( getPacketResult(offset, 4) );
        		Log.d(LOG_TAG, "내 코인 : " + m_nCoin);
        		
        		if(m_nResult == 1) 
        		{
        			UnityPlayerNativeActivity.mMainActivity.purchaseState = 3;
        		} 
        		else 
        		{
        			UnityPlayerNativeActivity.mMainActivity.purchaseState = 4;
        		}
        		ret = true;
        	}
        	else if( nNetKind == PACKET_H_SERVER_ERROR)    // 클라이언트 오류
        	{
        		ret = false;
        	}
        	else            // 그 이외의 경우는 요기에서 처리한다.
        	{
        		ret = true;
        	}
        	
        }
        catch (Exception e)// 에러 발생시.
        {
        	ret = false;
        	disconnect();
        }
        
        return ret;
    }
    /**
     * 헤더 값에서 필요 부분 짜른다
     * @param offset
     * @param len
     * @return
     */
    
    private byte[] getPacketResult(int offset, int len)
	{
		// Copies len bytes of the current buff starting at offset; the range must lie inside the
		// reply.
		byte[] ar = new byte[len];
		System.arraycopy(buff,offset, ar, 0, len);
		return ar;
	}
    
    /**
     * Reads a 4-byte little-endian length, then that many body bytes, into buff, and returns the
     * body's first byte as a signed value. It returns -1 only when the length read fails; a header
     * of 99 also sets blacklist.
     */
    public int receiveResult(int nNetKind)
    {
        if(!New_Network.receive(4, nNetKind))
        {
        	Log.d(LOG_TAG, "데이터 받기 실패");
        	disconnect();
            return -1;
        }
        
        int len = byteToInt(New_Network.recvBuf, 0);
        
        Log.d(LOG_TAG, "총 바이트 길이 len : " + len);
        
        // For a length of zero or less buff is not replaced, so the header below is read from
        // whatever buff held before.
        if(len > 0)
        {
            New_Network.receiveSize(len);
            buff = new byte[len];
            System.arraycopy(New_Network.recvBuf, 0, buff, 0, len);
        }
        
        m_nHeader = buff[0];
        
        if (m_nHeader == PACKET_H_BLACKLIST)
        {
        	blacklist = true;
        }
        
        Log.d(LOG_TAG, "m_nHeader 받아라~! : " + m_nHeader);
        
        return m_nHeader;
    }
    
    public  int  getState()
    {
        return m_nState;
    }
    
    public byte[] getReceivedData()
    {
        return buff;
    }
     
    /**
     * 보내는 패킷의 사이즈에 맞게 버퍼를 만든다
     * @param size
     * @return
     */
    private byte[] makeSendBuffer(int size)
	{
		// Java zero-fills new arrays, which is what leaves the unused parts of fixed slots as zero
		// bytes.
		return new byte[size];
	}
    
    /**
     * XORs the first len bytes with key; because of the byte cast only the key's low 8 bits affect
     * the output. The result has ar's full length, and positions at or past len stay zero.
     */
    private byte[] byteXor(byte[] ar , int len , int key)
    {
    	byte[] result = new byte[ar.length];
    	
    	for(int i=0; i<len; i++)
    	{
    		result[i] = (byte) (ar[i]^key);
    	}
    	
    	return result;
    }
    
    /**
     * 여기서 표준시간을 구한다
     * @return
     */
    public static  long  GetUTCTime() 
	{     
	    // Milliseconds since the Unix epoch, which does not depend on the device's time zone.
	    return System.currentTimeMillis();
	}
    
    /**
     * Little-endian: 10000 (0x2710) becomes [0x10, 0x27, 0, 0], the order byte2int and byteToInt
     * read back.
     */
    private static byte[] int2byte(int a)
    { 
        byte[] data = new byte[4]; 

        data[0] = (byte)(a & 0xff); 
        data[1] = (byte)(a >> 8 & 0xff); 
        data[2] = (byte)(a >> 16 & 0xff); 
        data[3] = (byte)(a >> 24 & 0xff); 
        
        return data; 
    }
   
   /**
    * Inverse of int2byte, using only the first four bytes; each shift is masked so a negative byte
    * does not spill into the higher bits. [0x10, 0x27, 0, 0] gives 10000.
    */
   private static int byte2int(byte[] data) 
   { 
       // Sized to data.length, so an input shorter than 4 bytes throws on value[3].
       int[] value = new int[data.length]; 

       value[3] = (data[3] << 24) & 0xff000000;
       value[2] = (data[2] << 16) & 0x00ff0000; 
       value[1] = (data[1] << 8)  & 0x0000ff00; 
       value[0] = (data[0] << 0)  & 0x000000ff;
       
       int valueTotal = value[0] + value[1] + value[2] + value[3];
       
       return valueTotal; 
   } 
   
   /**
    * Big-endian, unlike int2byte: the most significant byte comes first.
    */
   private static byte[] Long2byte(long a)     
   {    
	   byte[] data = new byte[8];  
       data[0] = (byte)((a>> 56) & 0xff); 
       data[1] = (byte)((a>> 48) & 0xff); 
       data[2] = (byte)((a>> 40) & 0xff); 
       data[3] = (byte)((a>> 32) & 0xff); 
       
       data[4] = (byte)((a>> 24) & 0xff); 
       data[5] = (byte)((a>> 16) & 0xff); 
       data[6] = (byte)((a>> 8) & 0xff); 
       data[7] = (byte)((a) & 0xff);
       return data; 
   } 
   
   /**
    * Inverse of Long2byte; masking with 0xFF before the cast to long keeps negative bytes from
    * setting higher bits.
    */
   private static long byte2Long(byte[] data) 
   { 
       long result = 0;
       
       result = result + ((long) (data[0] & 0xFF)<<56);
       result = result + ((long) (data[1] & 0xFF)<<48);
       result = result + ((long) (data[2] & 0xFF)<<40);
       result = result + ((long) (data[3] & 0xFF)<<32);
       
       result = result + ((long) (data[4] & 0xFF)<<24);
       result = result + ((long) (data[5] & 0xFF)<<16);
       result = result + ((long) (data[6] & 0xFF)<<8);
       result = result + (long) (data[7] & 0xFF);
       
       return result; 
   } 
   
   /**
    * Set to 999 by connect() when the user index is not positive.
    */
   public int nTest;
}
