/*
 * Sends file-system requests as asynchronous RPC calls and matches each reply to its waiting I/O
 * control block by a session id. OnRequest numbers a request, stores its block in a synchronized
 * map and arms a timeout task, then sends through a proxy of NFSCaller that this RPCCaller
 * handles. OnResponse and the timeout task each complete a block only when their own map removal
 * returned it, while CancelIO removes and completes unconditionally. One Timer thread runs both
 * the timeouts and a periodic keep-alive pass over registered files, until OnExit cancels it.
 */
package talverel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import talverel.LFSFile.LFSException;
import talverel.LFSFile.LFSIOCB;
import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCControlManager;

final class LFSControlManager extends RPCCaller implements RPCCaller.RPCAsyncCallResponseHandler
{
	public static final int	NFS_DATA_BLOCK_SIZE		  = 512;
	public static final int	NFS_DEFAULT_PORT		  = 135;
	
	/**
	 * Each request carries the ordinal of its class on the wire, so reordering these constants
	 * changes what the server receives.
	 */
	public static enum LFSIOClass
	{
		LFSIO_CLASS_KEEPALIVE,
		LFSIO_CLASS_STAT,
		LFSIO_CLASS_OPEN,
		LFSIO_CLASS_CLOSE,
		LFSIO_CLASS_SEEK,
		LFSIO_CLASS_TRUNCATE,
		LFSIO_CLASS_WRITE,
		LFSIO_CLASS_READ,
		LFSIO_CLASS_IOCONTROL,
		LFSIO_CLASS_DELETE
	}
	
	/**
	 * A request is seven 4-byte ints (class, local handle, remote handle, offset, open flag, bytes
	 * to write, bytes to read) followed by the write data. A reply has class, handles, offset and
	 * result, then byte counts and read data only if the result is not negative.
	 */
	public static class NFSMessage implements RPCParamSerializable
	{
		public int				m_iIOClass		= LFSIOClass.LFSIO_CLASS_KEEPALIVE.ordinal();
		public int				m_hLocalFile	= LFSFile._LFS_INVALID_HANDLE;
		public int				m_hRemoteFile	= LFSFile._LFS_INVALID_HANDLE;
		/**
		 * LFSFile.LFS_INVALID_OFFSET is the largest value the 32-bit offset field can carry.
		 */
		public long				m_lOffset		= LFSFile.LFS_INVALID_OFFSET;
		public int				m_iOpenFlag;
		/**
		 * Deserialize treats a negative value as failure and then clears the offset, the counts
		 * and the buffer.
		 */
		public int				m_iResult		= 0;
		
		public int				m_iBytesWrite;
		public int				m_iBytesRead;

		public byte[]			m_baDataBuffer;
		public int				m_iDataBufferOffset;
		
		@Override
		public int Serialize(byte[] baSessionBuffer, int iOffset) throws Throwable
		{
			if ( m_iIOClass < 0 || m_iIOClass >= LFSIOClass.values().length )
			{
				throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
			}
			RPCIntToBytesArray(baSessionBuffer, iOffset, m_iIOClass);
			iOffset += 4;
			
			RPCIntToBytesArray(baSessionBuffer, iOffset, m_hLocalFile);
			iOffset += 4;			

			RPCIntToBytesArray(baSessionBuffer, iOffset, m_hRemoteFile);
			iOffset += 4;			
			
			if ( m_lOffset < 0 || m_lOffset > LFSFile.LFS_INVALID_OFFSET )
			{
				throw new LFSException(LFSFile.LFSERR_INVALID_PARAMETER); 
			}
			RPCIntToBytesArray(baSessionBuffer, iOffset, (int)m_lOffset);
			iOffset += 4;	
			
			RPCIntToBytesArray(baSessionBuffer, iOffset, m_iOpenFlag);
			iOffset += 4;			
				
			if ( m_iBytesWrite < 0 )
			{
				throw new LFSException(LFSFile.LFSERR_INVALID_PARAMETER); 
			}
			RPCIntToBytesArray(baSessionBuffer, iOffset, m_iBytesWrite);
			iOffset += 4;			
			
			if ( m_iBytesRead < 0 )
			{
				throw new LFSException(LFSFile.LFSERR_INVALID_PARAMETER); 
			}
			RPCIntToBytesArray(baSessionBuffer, iOffset, m_iBytesRead);
			iOffset += 4;	

			// Only the write data follows the 28-byte header, so for 512 bytes to write from
			// offset 0 the method returns 28 + 512 = 540.
			if ( m_iBytesWrite > 0 )
			{
				if ( null == m_baDataBuffer || m_iDataBufferOffset < 0 )
				{
					throw new LFSException(LFSFile.LFSERR_INVALID_PARAMETER); 
				}
				int iLastBytesIndex = m_iDataBufferOffset+m_iBytesWrite;
				if ( iLastBytesIndex > m_baDataBuffer.length )
				{
					throw new LFSException(LFSFile.LFSERR_INVALID_PARAMETER); 
				}

				for ( int iBytesIndex = m_iDataBufferOffset; iBytesIndex < iLastBytesIndex; iBytesIndex++ )
				{
					baSessionBuffer[iOffset++] = m_baDataBuffer[iBytesIndex];
				}			
			}
			
			return iOffset;
		}

		@Override
		public void Deserialize(byte[] baSessionBuffer, int iOffset) throws Throwable
		{
			int iTemp = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;	
			if ( iTemp < 0 || iTemp >= LFSIOClass.values().length )
			{
				throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
			}
			m_iIOClass = iTemp;
			
			m_hLocalFile = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;	

			m_hRemoteFile = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;	
			
			// Masking reads the offset as unsigned, so it is never negative and only the
			// upper-bound check can fail.
			long lTemp = RPCIntFromBytesArray(baSessionBuffer, iOffset)&0xffffffffL;
			iOffset += 4;	
			
			m_iResult = RPCIntFromBytesArray(baSessionBuffer, iOffset);
			iOffset += 4;	
			
			if ( m_iResult >= 0 )
			{
				if ( lTemp < 0 || lTemp > LFSFile.LFS_INVALID_OFFSET )
				{
					throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
				}
				m_lOffset = lTemp;

				iTemp = RPCIntFromBytesArray(baSessionBuffer, iOffset);
				iOffset += 4;	
				if ( iTemp < 0 )
				{
					throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
				}
				m_iBytesWrite = iTemp;
				
				iTemp = RPCIntFromBytesArray(baSessionBuffer, iOffset);
				iOffset += 4;	
				if ( iTemp < 0 )
				{
					throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
				}
				m_iBytesRead = iTemp;
				
				if ( m_iBytesRead > 0 )
				{
					if ( iOffset + m_iBytesRead > baSessionBuffer.length )
					{
						throw new LFSException(LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR); 
					}
					// The read data stays in the session buffer; only its position is recorded
					m_baDataBuffer = baSessionBuffer;
					m_iDataBufferOffset = iOffset;
				}
				else
				{
					m_baDataBuffer = null;
					m_iDataBufferOffset = 0;
				}	
			}	
			else
			{
				m_lOffset = LFSFile.LFS_INVALID_OFFSET;
				m_iBytesWrite = 0;
				m_iBytesRead = 0;
				m_baDataBuffer = null;
				m_iDataBufferOffset = 0;	
			}
		}
	}	

	public class LFSIOCBTimeoutWatchTask extends TimerTask
	{
		public LFSIOCBTimeoutWatchTask(int iSessionId)
		{
			m_iSessionId = iSessionId;
		}

		@Override
		public void run()
		{
			// Because the block is removed before it is completed, a reply that arrives later
			// finds no block and is dropped.
			LFSFile.LFSIOCB theIOCB = m_mapQueuingIOCB.remove(m_iSessionId);
			if ( null != theIOCB )
			{
				NFSMessage theNFSMessage = new NFSMessage();
				theNFSMessage.m_hLocalFile = m_iSessionId;
				theNFSMessage.m_iResult = LFSFile.LFSERR_IO_TIMEOUT;
				theIOCB.setIOTimeoutWatchTask(null);
				// Exceptions are swallowed so the shared Timer thread, which stops for good on an
				// uncaught exception, keeps serving other timeouts and keep-alives.
				try
				{
					theIOCB.Complete(theNFSMessage);
				}
				catch (Throwable e)
				{
				}
			}
		}

		private int m_iSessionId;
	}
	

	public void OnRequest(RPCAddress addrRemote, NFSMessage theNFSMessage, LFSIOCB theIOCB) throws LFSException
	{
		// The id is taken before EnterCall, so a request that times out there still uses up a
		// number. LeaveCall runs only after EnterCall succeeded, since that throw is outside the
		// try.
		int iIOSessionId = GenerateSessionId();
		if ( !EnterCall( LFSFile._LFS_DEFAULT_TIMEOUT ) )
		{
			throw new LFSException(LFSFile.LFSERR_IO_TIMEOUT);
		}			
		
		// Queued and watched before sending, so a reply that comes back at once finds its block
		// and cancels a task that is already scheduled.
		theIOCB.setIOSessionId(iIOSessionId);
		theIOCB.updateKeepAliveRequestTick();
		LFSIOCBTimeoutWatchTask theTimeoutWatchTask = new LFSIOCBTimeoutWatchTask(iIOSessionId);

		try
		{
			theIOCB.setIOTimeoutWatchTask(theTimeoutWatchTask);
			m_theBackgroundWatchTimer.schedule(theTimeoutWatchTask, LFSFile._LFS_DEFAULT_TIMEOUT );
			m_mapQueuingIOCB.put(iIOSessionId, theIOCB);
			// Remote address and context are fields of this one shared caller, so they are set
			// right before the send, inside the EnterCall and LeaveCall bracket.
			setRemoteAddr(addrRemote);
			setContext(iIOSessionId);			
			
			m_theCaller.NFSAccess(theNFSMessage);
		}
		catch (RPCException e)
		{
			// A failed send leaves nothing queued.
			m_mapQueuingIOCB.remove(iIOSessionId);
			theTimeoutWatchTask.cancel();
			throw new LFSException(LFSFile.LFSERR_FILE_SYSTEM_NOT_FOUND, e);
		}
		finally
		{		
			LeaveCall();
		}
	}
	
	@Override
	public void OnResponse(byte[] baSessionBuffer, int iCallerPoint) throws Throwable
	{
		// The reply's session id sits at byte 4 and the RPC result at byte 12, and the message
		// body starts at byte 16.
		int iNFSSessionId = RPCIntFromBytesArray(baSessionBuffer, 4);
	   	LFSIOCB theIOCB = m_mapQueuingIOCB.remove(iNFSSessionId);
	   	if ( null != theIOCB )
	   	{
	   		NFSMessage theNFSMessage = new NFSMessage();
			int iRPCResult = RPCIntFromBytesArray(baSessionBuffer, 12);
			if ( iRPCResult >= 0 )
			{
				try
				{
					theNFSMessage.Deserialize(baSessionBuffer, 16);
				}
				catch (Exception e)
				{
					// The block is out of the map already, so a reply that can't be read completes it.
					theNFSMessage.m_iResult = LFSFile.LFSERR_SYSTEM_INTERNAL_ERROR;
				}
			}
			else
			{
				theNFSMessage.m_iResult = iRPCResult;
			}	
			// As on timeout and cancel, the block gets the session id in m_hLocalFile rather than
			// a file handle.
			theNFSMessage.m_hLocalFile = iNFSSessionId;
			theIOCB.Complete(theNFSMessage);
	   	}
	}

	public void CancelIO(LFSIOCB theIOCB)
	{
		if ( null != theIOCB )
		{
			// Unlike the other two paths, the block is completed here even if the map no longer
			// held it.
			int iIOSessionId = theIOCB.getIOSessionId();
			m_mapQueuingIOCB.remove(iIOSessionId);

			NFSMessage theNFSMessage = new NFSMessage();
			theNFSMessage.m_hLocalFile = iIOSessionId;
			theNFSMessage.m_iResult = LFSFile.LFSERR_IO_CANCEL;
			try
			{
				theIOCB.Complete(theNFSMessage);
			}
			catch (Throwable e)
			{
			}
		}
	}

	public void RegisterKeepAlive(LFSFile theFile)
	{
		m_setKeepAliveFiles.add(theFile);
	}

	public void UnregisterKeepAlive(LFSFile theFile)
	{
		m_setKeepAliveFiles.remove(theFile);
	}
	
	public void OnExit()
	{
		// After this no timeout fires and no keep-alive runs, so blocks still in the map are
		// completed only by a reply or by CancelIO.
		m_theBackgroundWatchTimer.cancel();
	}
	
	private class LFSKeepAliveCheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Iterating a synchronized set requires holding its lock, so the copy is made under
			// that lock.
			synchronized ( m_setKeepAliveFiles )
			{
				// copy, since keepAlive unregisters a file whose server stopped answering
				for ( LFSFile theFile : new ArrayList<>( m_setKeepAliveFiles ) )
				{
					theFile.keepAlive();
				}
			}
		}
	}

	private int GenerateSessionId()
	{
		// Ids start at 1 and wrap to negative values after Integer.MAX_VALUE.
		return m_theIOSessionIdRecorder.addAndGet(1);				
	}

	private LFSControlManager() 
	{
		// Registering with RPCControlManager yields the caller point that replies are routed by.
		// The keep-alive task waits one full interval before its first run and then repeats at
		// that interval.
		setTimeout(LFSFile._LFS_DEFAULT_TIMEOUT);
		setSyncCallFlag(false);
		setCallerPoint( RPCControlManager.Instance().RegisterAsyncCallResponseHandler(this) );
		m_theCaller = (NFSCaller) Proxy.newProxyInstance(NFSCaller.class.getClassLoader(), new Class[]{NFSCaller.class}, this);		
		m_theBackgroundWatchTimer = new Timer();
		m_theBackgroundWatchTimer.scheduleAtFixedRate(new LFSKeepAliveCheckTask(), LFSFile._LFS_KEEP_ALIVE_REQUEST_INTERVAL, LFSFile._LFS_KEEP_ALIVE_REQUEST_INTERVAL);
	}

	private AtomicInteger m_theIOSessionIdRecorder = new AtomicInteger();
	
	private NFSCaller m_theCaller;
	private Timer m_theBackgroundWatchTimer;
	private Map<Integer, LFSIOCB> m_mapQueuingIOCB = Collections.synchronizedMap(new HashMap<Integer, LFSIOCB>());
	private Set<LFSFile> m_setKeepAliveFiles = Collections.synchronizedSet(new LinkedHashSet<LFSFile>()); 

	private static final class SingletonHolder  
	{  
	    /**
	     * Built on the first Instance call, which also starts the timer thread; class
	     * initialization makes this happen once even under concurrent calls.
	     */
	    private static final LFSControlManager _singleInstance = new LFSControlManager();  
	}  
	
	public static LFSControlManager Instance()
	{
		return SingletonHolder._singleInstance;
	}
	
	/**
	 * Calls on this interface become RPC calls through the proxy built in the constructor.
	 */
	private interface NFSCaller
	{
		void NFSAccess(NFSMessage theNFSMessage) throws RPCException;
	}

}
