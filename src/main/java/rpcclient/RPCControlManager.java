/*
 * Singleton that matches incoming response buffers to whoever waits for them. Callers draw session
 * ids from GenerateSessionId and handler points from RegisterAsyncCallResponseHandler.
 * OnRPCResponse, run by the receive thread for each complete message, reads the id at byte offset
 * 8 and, by a flag bit in byte 3, hands the buffer to either a queuing caller keyed by session id
 * or an async handler keyed by point. The static helpers check and measure the 12-byte header the
 * receiver reads first.
 */
package rpcclient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class RPCControlManager
{
    private RPCControlManager() {}
    
    private static final class SingletonHolder
    {
        private static final RPCControlManager _singleInstance = new RPCControlManager();
    }
    
    public static RPCControlManager Instance()
    {
        return SingletonHolder._singleInstance;
    }

	// return: handler point
	public int RegisterAsyncCallResponseHandler( RPCCaller.RPCAsyncCallResponseHandler theAsyncCallResponseHandler )
	{
		// Picks the lowest free point from 1 up: with 1 and 2 taken it returns 3, with only 2
		// taken it returns 1. The outer lock on the synchronized map makes the scan and put atomic
		// against other registrations.
		int iCallerPoint = 1;
		synchronized( m_mapAsyncCallResponseHandler )
		{
		    while ( null != m_mapAsyncCallResponseHandler.get( iCallerPoint ) )
                ++iCallerPoint;
			m_mapAsyncCallResponseHandler.put( iCallerPoint, theAsyncCallResponseHandler );
		}

		return iCallerPoint;
	}

	public void UnregisterAsyncCallResponseHandler( int iCallerPoint )
	{
		m_mapAsyncCallResponseHandler.remove( iCallerPoint );
	}

	void RegisterQueuingCaller( int iSessionId, RPCCaller theCaller )
	{
		m_mapQueuingCaller.put( iSessionId, theCaller );
	}

	void UnregisterQueuingCaller( int iSessionId )
	{
		m_mapQueuingCaller.remove( iSessionId );
	}

	int GenerateSessionId()
	{
		// The first id is 1; past Integer.MAX_VALUE the counter wraps to negative values.
		return m_theSessionIdRecorder.addAndGet( 1 );
	}

	void OnRPCResponse( byte[] baSessionBuffer )
	{
		int iTempId;
		RPCCaller theQueuingCaller;
		RPCCaller.RPCAsyncCallResponseHandler theAsyncCallResponseHandler;

		// Buffers with bit 0x80 of byte 3 set are not dispatched here; ValidateRPCHeader requires
		// such messages to be at least 28 bytes.
		if ( 0 != ( baSessionBuffer[3] & 0x80 ) )
			return;

		iTempId = RPCCaller.RPCIntFromBytesArray( baSessionBuffer, 8 );

		// Bit 0x20 selects the queuing-caller path keyed by session id; otherwise the id names an
		// async handler point.
		if ( 0 != ( baSessionBuffer[3] & 0x20 ) )
		{
			theQueuingCaller = m_mapQueuingCaller.get( iTempId );
			if ( null != theQueuingCaller )
			{
				theQueuingCaller.OnAsyncCallResponse( baSessionBuffer, iTempId );
			}
		}
		else
		{
			theAsyncCallResponseHandler = m_mapAsyncCallResponseHandler.get( iTempId );
			if ( null != theAsyncCallResponseHandler )
			{
			    // A handler's exception is printed and dropped so it never reaches the receive
			    // thread, where any exception tears the connection down.
			    try
			    {
    				theAsyncCallResponseHandler.OnResponse( baSessionBuffer, iTempId );
			    }
    		    catch ( Throwable e )
                {
    		        e.printStackTrace();
    		    }
			}
		}
	}
	
	/**
	 * Incoming messages longer than this are rejected, although the 13-bit length field could
	 * express up to 8191.
	 */
	public static final int RPC_MESSAGE_MAX_SIZE = 768;
	public static final int RPC_MESSAGE_VERSION = 0;
	
	public static final int RPC_DEFAULT_TIMEOUT = 10 * 1000;

	private Map<Integer, RPCCaller> m_mapQueuingCaller = Collections.synchronizedMap( new HashMap<>() );
	private Map<Integer, RPCCaller.RPCAsyncCallResponseHandler> m_mapAsyncCallResponseHandler = Collections.synchronizedMap( new HashMap<>() );
	private AtomicInteger m_theSessionIdRecorder = new AtomicInteger();
	
    // protocol
	static boolean ValidateRPCHeader( byte[] baSessionBuffer )
	{
		// Requires at least 12 bytes, 'K' as the first byte and a zero low nibble in byte 1; the
		// length must then be at most 768 and at least 28 when bit 0x80 of byte 3 is set,
		// otherwise at least 16.
		if ( baSessionBuffer.length >= 12
			&& 'K' == baSessionBuffer[0]
			&& 0 == ( baSessionBuffer[1] & 0x0F ) )
		{
			int iRPCMessageLength = ParseRPCHeaderForLength( baSessionBuffer );
			if ( iRPCMessageLength <= RPC_MESSAGE_MAX_SIZE
				&& ( 0 != ( baSessionBuffer[3] & 0x80 ) ? iRPCMessageLength >= 28 : iRPCMessageLength >= 16 ) )
				return true;
		}
		return false;
	}

	static int ParseRPCHeaderForLength( byte[] baSessionBuffer )
	{
		// The length has 13 bits: the high nibble of byte 1 gives bits 0-3, byte 2 gives bits 4-11
		// and bit 0 of byte 3 gives bit 12. The masks drop sign extension from the bytes. Example:
		// byte 1 = 0x40, byte 2 = 0x01, byte 3 = 0x00 gives 4 | 16 = 20.
		return ( ( ( baSessionBuffer[1] >> 4 ) & 0x0000000F )
			| ( ( baSessionBuffer[2] << 4 ) & 0x00000FF0 )
			| ( ( baSessionBuffer[3] << 12 ) & 0x00001000 ) );
	}
}
