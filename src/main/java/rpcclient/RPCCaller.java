/*
 * Turns each call on a dynamic proxy into a little-endian binary request frame, sends it through
 * RPCConnectionManager and, for sync calls, blocks until OnAsyncCallResponse hands back the reply.
 * Only one thread at a time may run a call on an instance: EnterCall and LeaveCall gate entry with
 * an owner thread id and a reentrant count kept under m_theStatusLock. A sync call moves the
 * status IDLE, PENDING, QUEUING, COMPLETE and back to IDLE, and is registered with
 * RPCControlManager under a fresh session id until invoke's finally block removes it. Parameters
 * and results go through the static codecs, and RPCParamSerializable objects write and read their
 * own bytes.
 */
package rpcclient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RPCCaller implements InvocationHandler
{
	/**
	 * Codes carried by RPCException; invoke also rethrows any negative result read from a reply as
	 * an RPCException with that code.
	 */
	public final static int	RPCE_NOERROR					= 0;
	public final static int	RPCE_CLIENT_TIMEOUT				= -1001;
	public final static int	RPCE_CLIENT_EXCEPTION			= -1002;
	public final static int	RPCE_CLIENT_CANCELED			= -1003;
	public final static int	RPCE_CLIENT_SHUTDOWN			= -1004;
	public final static int	RPCE_SERVICE_PENDING			= -1101;
	public final static int	RPCE_SERVICE_ABANDON_RESPONSE	= -1102;
	public final static int	RPCE_SERVICE_NOT_FOUND			= -1151;
	public final static int	RPCE_SERVICE_INVALID_PARAMETER	= -1152;
	public final static int RPCE_NOT_SUPPORT				= -1199;

	private int m_iVersion = RPCControlManager.RPC_MESSAGE_VERSION;
	private RPCAddress m_addrRemote;
	private long m_lTimeout = RPCControlManager.RPC_DEFAULT_TIMEOUT;
	private int m_iContext = 0;
	private boolean m_bSyncCallFlag = true;
	private boolean m_bNeedReturnFlag = true;
	private int m_iCallerPoint = 0;

	/**
	 * Session id of the sync call in flight; a reply is matched against it only while the status
	 * is QUEUING.
	 */
	private int m_iSessionId;
	/**
	 * Written by OnAsyncCallResponse before the status turns COMPLETE, then read by invoke once
	 * WaitForComplete returns true.
	 */
	private byte[] m_baSessionResponseBuffer;
	private enum RPCStatus {
		IDLE,
		PENDING,
		QUEUING,
		COMPLETE
	}
	private RPCStatus m_theStatus = RPCStatus.IDLE;
	/**
	 * Zero means no thread owns the caller; it holds the owner's Thread.getId value.
	 */
	private long m_lCurrentThreadId = 0;
	private int m_iCurrentThreadReentrantCount = 0;
	/**
	 * Status fields are guarded by this lock, while the configuration and session id accessors use
	 * the object's own monitor, so the two never block each other.
	 */
	private Lock m_theStatusLock = new ReentrantLock();
	private Condition m_theStatusChangedSignal = m_theStatusLock.newCondition();

	/**
	 * Low byte first, and the 0xff masks stop sign extension: bytes {0x34, 0x12} give 0x1234, and
	 * a 0xFF byte adds 0xFF rather than -1.
	 */
	public static short RPCShortFromBytesArray(byte[] baData, int iStartIndex)
	{
		short sData = (short)(baData[iStartIndex] & 0xff);
		sData |= ((baData[iStartIndex + 1] << 8) & 0xff00);
		return sData;
	}

	public static void RPCShortToBytesArray(byte[] baData, int iStartIndex, short sData)
	{
		baData[iStartIndex] = (byte)(sData & 0xff);
		baData[iStartIndex + 1] = (byte)((sData >> 8) & 0xff);
	}

	/**
	 * Bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678.
	 */
	public static int RPCIntFromBytesArray(byte[] baData, int iStartIndex)
	{
		int iData = baData[iStartIndex] & 0xff;
		iData |= ((baData[iStartIndex + 1] << 8) & 0xff00);
		iData |= ((baData[iStartIndex + 2] << 16) & 0xff0000);
		iData |= ((baData[iStartIndex + 3] << 24) & 0xff000000);
		return iData;
	}
	
	public static void RPCIntToBytesArray(byte[] baData, int iStartIndex, int iData)
	{
		baData[iStartIndex] = (byte)(iData & 0xff);
		baData[iStartIndex + 1] = (byte)((iData >> 8) & 0xff);
		baData[iStartIndex + 2] = (byte)((iData >> 16) & 0xff);
		baData[iStartIndex + 3] = (byte)((iData >> 24) & 0xff);
	}

	/**
	 * Bytes 4 to 7 are widened to long before shifting, because an int shift count is taken modulo
	 * 32 and would wrap. Byte 3 uses a long mask so that the sign-extended int keeps only bits 24
	 * to 31.
	 */
	public static long RPCLongFromBytesArray(byte[] baData, int iStartIndex)
	{
		long lData = baData[iStartIndex] & 0xff;
        lData |= ((baData[iStartIndex + 1] << 8) & 0xff00);
        lData |= ((baData[iStartIndex + 2] << 16) & 0xff0000);
        lData |= ((baData[iStartIndex + 3] << 24) & 0xff000000L);
        lData |= ((((long)baData[iStartIndex + 4]) << 32) & 0xff00000000L);
        lData |= ((((long)baData[iStartIndex + 5]) << 40) & 0xff0000000000L);
        lData |= ((((long)baData[iStartIndex + 6]) << 48) & 0xff000000000000L);
        lData |= ((((long)baData[iStartIndex + 7]) << 56) & 0xff00000000000000L);
		return lData;
	}

	/**
	 * Writes the least significant byte first, matching RPCLongFromBytesArray.
	 */
	public static void RPCLongToBytesArray(byte[] baData, int iStartIndex, long lData)
	{
		baData[iStartIndex] = (byte)(lData & 0xff);
		baData[iStartIndex + 1] = (byte)((lData >> 8) & 0xff);
		baData[iStartIndex + 2] = (byte)((lData >> 16) & 0xff);
		baData[iStartIndex + 3] = (byte)((lData >> 24) & 0xff);
		baData[iStartIndex + 4] = (byte)((lData >> 32) & 0xff);
		baData[iStartIndex + 5] = (byte)((lData >> 40) & 0xff);
		baData[iStartIndex + 6] = (byte)((lData >> 48) & 0xff);
		baData[iStartIndex + 7] = (byte)((lData >> 56) & 0xff);
	}

	/**
	 * Each setter below only changes what the next invoke reads through the matching getter.
	 */
	public synchronized int getVersion()
	{
		return m_iVersion;
	}

	public synchronized void setVersion(int iVersion)
	{
		m_iVersion = iVersion;
	}

	public synchronized RPCAddress getRemoteAddr()
	{
		return m_addrRemote;
	}

	public synchronized void setRemoteAddr(RPCAddress addrRemoteAddr)
	{
		m_addrRemote = addrRemoteAddr;
	}

	public synchronized long getTimeout()
	{
		return m_lTimeout;
	}

	public synchronized void setTimeout(long lTimeout)
	{
		m_lTimeout = lTimeout;
	}

	public synchronized int getContext()
	{
		return m_iContext;
	}

	public synchronized void setContext(int iContext)
	{
		m_iContext = iContext;
	}

	public synchronized boolean getSyncCallFlag()
	{
		return m_bSyncCallFlag;
	}

	public synchronized void setSyncCallFlag(boolean bSync)
	{
		m_bSyncCallFlag = bSync;
	}

	public synchronized boolean getNeedReturnFlag()
	{
		return m_bNeedReturnFlag;
	}

	public synchronized void setNeedReturnFlag(boolean bNeedReturn)
	{
		m_bNeedReturnFlag = bNeedReturn;
	}

	public synchronized int getCallerPoint()
	{
		return m_iCallerPoint;
	}

	public synchronized void setCallerPoint(int iCallerPoint)
	{
		m_iCallerPoint = iCallerPoint;
	}

	/**
	 * Returns true at once if the calling thread already owns the caller, raising the count.
	 * Otherwise it waits until the status is IDLE, then takes ownership. The deadline is fixed
	 * once, so wakeups that find the status still busy do not stretch the wait. A false return
	 * from awaitUntil means the deadline passed, and an interrupt also returns false. Each true
	 * result must be matched by one LeaveCall.
	 */
	public boolean EnterCall(long lWaitMilliSeconds)
	{
		m_theStatusLock.lock();
		try {
			long lCurrentThreadId = Thread.currentThread().getId();
			if(lCurrentThreadId == m_lCurrentThreadId) {
				m_iCurrentThreadReentrantCount++;
				return true;
			}

			try {
				Date theDate = new Date();
				theDate.setTime(theDate.getTime() + lWaitMilliSeconds);
				do {
					if(RPCStatus.IDLE == m_theStatus) {
						m_lCurrentThreadId = lCurrentThreadId;
						m_iCurrentThreadReentrantCount = 1;
						m_theStatus = RPCStatus.PENDING;
						return true;
					}
				} while(m_theStatusChangedSignal.awaitUntil(theDate));
				return false;
			}
			catch(Exception e) {
				return false;
			}
		}
		finally {
			m_theStatusLock.unlock();
		}
	}

	/**
	 * Calls from a thread that does not own the caller do nothing. The last release resets the
	 * owner, returns the status to IDLE and wakes threads waiting in EnterCall.
	 */
	public void LeaveCall()
	{
		m_theStatusLock.lock();
		long lCurrentThreadId = Thread.currentThread().getId();
		if(lCurrentThreadId == m_lCurrentThreadId) {
			if(0 == --m_iCurrentThreadReentrantCount) {
				m_lCurrentThreadId = 0;
				m_theStatus = RPCStatus.IDLE;
				m_theStatusChangedSignal.signalAll();
			}
		}
		m_theStatusLock.unlock();
	}
	
	/**
	 * The one timeout value bounds entry, is written into sync request headers and bounds the
	 * reply wait, so a sync call can block for up to about twice that value.
	 */
	@Override
	public Object invoke(Object theProxy, Method theMethod, Object[] theArgs) throws Throwable
	{
		long lTimeout = getTimeout();
		if(!EnterCall(lTimeout))throw new RPCException(RPCE_CLIENT_TIMEOUT);

		boolean bSyncCallFlag;
		int iSessionId = 0;
		boolean bRegisteredFlag = false;
		try {
			// assemble request header
			byte[] baSessionBuffer = new byte[RPCControlManager.RPC_MESSAGE_MAX_SIZE];
			// Byte 0 is 'K'. Bits of bytes 1 to 3 carry the length. In byte 3, bits 1 to 4 hold
			// the version, bit 5 the sync flag and bit 6 need-return, bit 7 is always set, and bit
			// 0 is length bit 12. Version 1 with both flags set gives 0xE2.
			baSessionBuffer[0] = 'K';
			baSessionBuffer[1] = 0;
			baSessionBuffer[3] = (byte)((getVersion() & 0x0f) << 1);
			if(getSyncCallFlag())baSessionBuffer[3] |= (1 << 5);
			if(getNeedReturnFlag())baSessionBuffer[3] |= (1 << 6);
			baSessionBuffer[3] |= (1 << 7);
			// Bytes 4 to 7 hold the context value.
			RPCIntToBytesArray(baSessionBuffer, 4, getContext());
			bSyncCallFlag = getSyncCallFlag();
			// A sync call puts its session id in bytes 8 to 11 and registers before sending, so
			// the connection side can route the reply back here. An async call puts the caller
			// point there instead.
			if(bSyncCallFlag) {
				iSessionId = RPCControlManager.Instance().GenerateSessionId();
				RPCIntToBytesArray(baSessionBuffer, 8, iSessionId);
				setSessionId(iSessionId);
				RPCControlManager.Instance().RegisterQueuingCaller(iSessionId, this);
				bRegisteredFlag = true;
			}
			else {
				RPCIntToBytesArray(baSessionBuffer, 8, getCallerPoint());
			}

			// assemble session header
			byte[] baMethodName = theMethod.getName().getBytes("UTF-8");
			// Bytes 12 to 22 hold the UTF-8 method name, cut to 11 bytes or zero-padded:
			// "getValue" fills 8 bytes followed by 3 zeros.
			for(int iIndex = 0;iIndex < 11;iIndex++) {
				if(iIndex < baMethodName.length) {
					baSessionBuffer[12 + iIndex] = baMethodName[iIndex];
				}
				else {
					baSessionBuffer[12 + iIndex] = 0;
				}
			}
			baSessionBuffer[23] = 0; // reserved
			// Bytes 24 to 27 hold the timeout cast to int, only for sync calls; async requests
			// keep the zeros the new array starts with.
			if(bSyncCallFlag)RPCIntToBytesArray(baSessionBuffer, 24, (int)lTimeout);

			// assemble session frame from parameters
			int iOffset = 28;
			// Each serializer returns the next free offset, so the final iOffset is the frame
			// length. A method with no parameters never indexes theArgs, which the proxy passes as
			// null.
			Class<?>[] theParamTypeArray = theMethod.getParameterTypes();
			for(int iParamIndex = 0;iParamIndex < theParamTypeArray.length;iParamIndex++) {
				iOffset = RPCParamSerialize(theParamTypeArray[iParamIndex], theArgs[iParamIndex], baSessionBuffer, iOffset);
			}

			// set length
			baSessionBuffer[1] |= ((iOffset & 0xf) << 4);
			baSessionBuffer[2] = (byte)((iOffset & 0xff0) >> 4);
			baSessionBuffer[3] |= ((iOffset & 0x1000) >> 12);

			// The scratch buffer is trimmed to the real frame length before sending.
			baSessionBuffer = Arrays.copyOf(baSessionBuffer, iOffset);
			// A sync call is QUEUING before it is sent, so a reply that comes back at once is taken.
			if(bSyncCallFlag)setStatus(RPCStatus.QUEUING);
			if(!RPCConnectionManager.getInstance().Send(getRemoteAddr(), baSessionBuffer)) {
				throw new RuntimeException("send request fail");
			}

			// Async calls return null without waiting for any reply.
			if(!bSyncCallFlag)return null;
			if(!WaitForComplete(lTimeout))throw new RPCException(RPCE_CLIENT_TIMEOUT);
			// Reply bytes 12 to 15 hold the result code, and the return value is decoded from byte
			// 16 to the end of the reply.
			int iResult = RPCIntFromBytesArray(m_baSessionResponseBuffer, 12);
			if(iResult < 0)throw new RPCException(iResult);
			return RPCParamDeserialize(theMethod.getReturnType(), m_baSessionResponseBuffer, 16);
		}
		catch(RPCException e) {
			throw e;
		}
		catch(Exception e) {
			throw new RPCException(RPCE_CLIENT_EXCEPTION, e);
		}
		finally {
			// Unregistering runs whether the call succeeded or not, and before LeaveCall. The next
			// thread therefore enters only after this session id stops being routed here.
			if(bRegisteredFlag)RPCControlManager.Instance().UnregisterQueuingCaller(iSessionId);
			LeaveCall();
		}
	}

	/**
	 * Accepts the reply only if it matches the queued session. The buffer is stored before
	 * setStatus, so the lock handoff makes it visible to the thread woken in WaitForComplete.
	 */
	void OnAsyncCallResponse(byte[] baSessionBuffer, int iSessionId)
	{
		if(!ValidateQueuingSessionId(iSessionId))return;
		m_baSessionResponseBuffer = baSessionBuffer;
		setStatus(RPCStatus.COMPLETE);
	}

	private synchronized int getSessionId()
	{
		return m_iSessionId;
	}

	private synchronized void setSessionId(int iSessionId)
	{
		m_iSessionId = iSessionId;
	}

	/**
	 * Any reply is refused unless the status is QUEUING, so replies that come before sending or
	 * after completion are ignored.
	 */
	private boolean ValidateQueuingSessionId(int iSessionId)
	{
		m_theStatusLock.lock();
		boolean bValidFlag = false;
		if(RPCStatus.QUEUING == m_theStatus) {
			bValidFlag = (getSessionId() == iSessionId);
		}
		m_theStatusLock.unlock();
		return bValidFlag;
	}

	/**
	 * The status is forced to COMPLETE even on timeout or interrupt, so a reply that arrives late
	 * fails ValidateQueuingSessionId and is dropped. An interrupt makes this return false.
	 */
	private boolean WaitForComplete(long lWaitMilliSeconds)
	{
		m_theStatusLock.lock();
		boolean bResult = false;
		try {
			Date theDate = new Date();
			theDate.setTime(theDate.getTime() + lWaitMilliSeconds);
			do {
				if(RPCStatus.COMPLETE == m_theStatus) {
					bResult = true;
					break;
				}
			} while(m_theStatusChangedSignal.awaitUntil(theDate));
			// COMPLETE then lasts until LeaveCall resets the status to IDLE.
			m_theStatus = RPCStatus.COMPLETE;
		}
		catch(Exception e) {
		}
		finally {
			m_theStatusLock.unlock();
		}
		return bResult;
	}

	/**
	 * Waiters are signalled only on a real change, and waiters are woken in both EnterCall and
	 * WaitForComplete.
	 */
	private void setStatus(RPCStatus theStatus)
	{
		m_theStatusLock.lock();
		if(theStatus != m_theStatus) {
			m_theStatus = theStatus;
			m_theStatusChangedSignal.signalAll();
		}
		m_theStatusLock.unlock();
	}

	/**
	 * Dispatch is by Class.getName: primitives appear as "int" and the like, primitive arrays as
	 * descriptors such as "[I". Boxed arguments are unboxed by the casts. Arrays get no length
	 * prefix, so the receiver must infer it. A null argument or a write past the buffer end
	 * throws, and invoke wraps either as RPCE_CLIENT_EXCEPTION.
	 */
	private static int RPCParamSerialize(Class<?> clsParam, Object objParam, byte[] baSessionBuffer, int iOffset) throws Throwable
	{
		if(null == objParam)throw new IllegalArgumentException();
		switch(clsParam.getName()) {
		case "boolean":
			if((boolean)objParam) {
				baSessionBuffer[iOffset++] = 1;
			}
			else {
				baSessionBuffer[iOffset++] = 0;
			}
			break;
		// Packs eight values per byte, first value in the highest bit of a full byte. A trailing
		// partial byte keeps its values in the low bits: {true, false, true} gives the single byte
		// 5.
		case "[Z":
			{
				int iByteValue = 0;
				int iBitsCount = 0;
				boolean[] theBooleanArray = (boolean[])objParam;
				for(boolean theBooleanValue:theBooleanArray) {
					iByteValue <<= 1;
					if(theBooleanValue) {
						iByteValue |= 1;
					}
					if(8 == ++iBitsCount) {
						baSessionBuffer[iOffset++] = (byte)iByteValue;
						iByteValue = 0;
						iBitsCount = 0;
					}
				}
				if(0 != iBitsCount)baSessionBuffer[iOffset++] = (byte)iByteValue;
			}
			break;
		case "byte":
			baSessionBuffer[iOffset++] = (byte)objParam;
			break;
		case "[B":
			{
				byte[] theByteArray = (byte[])objParam;
				for(byte theByteValue:theByteArray)baSessionBuffer[iOffset++] = theByteValue;
			}
			break;
		case "short":
			RPCShortToBytesArray(baSessionBuffer, iOffset, (short)objParam);
			iOffset += 2;
			break;
		case "[S":
			{
				short[] theShortArray = (short[])objParam;
				for(short theShortValue:theShortArray) {
					RPCShortToBytesArray(baSessionBuffer, iOffset, theShortValue);
					iOffset += 2;
				}
			}
			break;
		case "int":
			RPCIntToBytesArray(baSessionBuffer, iOffset, (int)objParam);
			iOffset += 4;
			break;
		case "[I":
			{
				int[] theIntArray = (int[])objParam;
				for(int iIntValue:theIntArray) {
					RPCIntToBytesArray(baSessionBuffer, iOffset, iIntValue);
					iOffset += 4;
				}
			}
			break;
		case "long":
			RPCLongToBytesArray(baSessionBuffer, iOffset, (long)objParam);
			iOffset += 8;
			break;
		case "[J":
			{
				long[] theLongArray = (long[])objParam;
				for(long lLongValue:theLongArray) {
					RPCLongToBytesArray(baSessionBuffer, iOffset, lLongValue);
					iOffset += 8;
				}
			}
			break;
		case "float":
			{
				int iData = Float.floatToIntBits((float)objParam);
				RPCIntToBytesArray(baSessionBuffer, iOffset, iData);
				iOffset += 4;
			}
			break;
		case "[F":
			{
				float[] theFloatArray = (float[])objParam;
				for(float fFloatValue:theFloatArray) {
					int iData = Float.floatToIntBits(fFloatValue);
					RPCIntToBytesArray(baSessionBuffer, iOffset, iData);
					iOffset += 4;
				}
			}
			break;
		case "double":
			{
				long lData = Double.doubleToLongBits((double)objParam);
				RPCLongToBytesArray(baSessionBuffer, iOffset, lData);
				iOffset += 8;
			}
			break;
		case "[D":
			{
				double[] theDoubleArray = (double[])objParam;
				for(double dDoubleValue:theDoubleArray) {
					long lData = Double.doubleToLongBits(dDoubleValue);
					RPCLongToBytesArray(baSessionBuffer, iOffset, lData);
					iOffset += 8;
				}
			}
			break;
		// Any other class, including String and boxed types, must implement RPCParamSerializable
		// or serialization fails.
		case "java.lang.Object":
		default:
			if(objParam instanceof RPCParamSerializable) {
				RPCParamSerializable theSerializer = (RPCParamSerializable)objParam;
				iOffset = theSerializer.Serialize(baSessionBuffer, iOffset);
			}
			else {
				throw new RuntimeException("serialize not support");
			}
			break;
		}
		return iOffset;
	}

	/**
	 * Values are read from iOffset to the end of the reply, and array lengths come from the bytes
	 * left: 10 remaining bytes decode as an int[] of 2, and the last 2 bytes are ignored.
	 */
	private static Object RPCParamDeserialize(Class<?> clsParam, byte[] baSessionBuffer, int iOffset) throws Throwable
	{
		switch(clsParam.getName()) {
		case "void":
			return null;
		// The rest of the reply is decoded as UTF-8; an encoding failure yields an empty string.
		case "java.lang.String":
			try {
				return new String(baSessionBuffer, iOffset, baSessionBuffer.length - iOffset, "UTF-8");
			}
			catch(Exception e) {
				return new String();
			}
		case "boolean":
			return (0 != (baSessionBuffer[iOffset] & 1));
		// Reads each byte from its lowest bit up and always yields eight values per byte: 2
		// remaining bytes give 16 booleans.
		case "[Z":
			{
				int iBooleanIndex = 0;
				boolean[] theBooleanArray = new boolean[(baSessionBuffer.length - iOffset) * 8];
				for(int iByteIndex = iOffset;iByteIndex < baSessionBuffer.length;iByteIndex++) {
					byte theByteValue = baSessionBuffer[iByteIndex];
					for(int iBitIndex = 0;iBitIndex < 8;iBitIndex++) {
						theBooleanArray[iBooleanIndex++] = (0 != (theByteValue & 1));
						theByteValue >>= 1;
					}
				}
				return theBooleanArray;
			}
		case "byte":
			return baSessionBuffer[iOffset];
		case "[B":
			return Arrays.copyOfRange(baSessionBuffer, iOffset, baSessionBuffer.length);
		case "short":
			return RPCShortFromBytesArray(baSessionBuffer, iOffset);
		case "[S":
			{
				short[] theShortArray = new short[(baSessionBuffer.length - iOffset) / 2];
				for(int iIndex = 0;iIndex < theShortArray.length;iIndex++) {
					theShortArray[iIndex] = RPCShortFromBytesArray(baSessionBuffer, iOffset);
					iOffset += 2;
				}
				return theShortArray;
			}
		case "int":
			return RPCIntFromBytesArray(baSessionBuffer, iOffset);
		case "[I":
			{
				int[] theIntArray = new int[(baSessionBuffer.length - iOffset) / 4];
				for(int iIndex = 0;iIndex < theIntArray.length;iIndex++) {
					theIntArray[iIndex] = RPCIntFromBytesArray(baSessionBuffer, iOffset);
					iOffset += 4;
				}
				return theIntArray;
			}
		case "long":
			return RPCLongFromBytesArray(baSessionBuffer, iOffset);
		case "[J":
			{
				long[] theLongArray = new long[(baSessionBuffer.length - iOffset) / 8];
				for(int iIndex = 0;iIndex < theLongArray.length;iIndex++) {
					theLongArray[iIndex] = RPCLongFromBytesArray(baSessionBuffer, iOffset);
					iOffset += 8;
				}
				return theLongArray;
			}
		case "float":
			return Float.intBitsToFloat(RPCIntFromBytesArray(baSessionBuffer, iOffset));
		case "[F":
			{
				float[] theFloatArray = new float[(baSessionBuffer.length - iOffset) / 4];
				for(int iIndex = 0;iIndex < theFloatArray.length;iIndex++) {
					theFloatArray[iIndex] = Float.intBitsToFloat(RPCIntFromBytesArray(baSessionBuffer, iOffset));
					iOffset += 4;
				}
				return theFloatArray;
			}
		case "double":
			return Double.longBitsToDouble(RPCLongFromBytesArray(baSessionBuffer, iOffset));
		case "[D":
			{
				double[] theDoubleArray = new double[(baSessionBuffer.length - iOffset) / 8];
				for(int iIndex = 0;iIndex < theDoubleArray.length;iIndex++) {
					theDoubleArray[iIndex] = Double.longBitsToDouble(RPCLongFromBytesArray(baSessionBuffer, iOffset));
					iOffset += 8;
				}
				return theDoubleArray;
			}
		case "java.lang.Object":
		// The return type needs a public no-argument constructor and must implement
		// RPCParamSerializable. Any failure, including the cast, is rethrown as "create object
		// fail".
		default:
			try {
				RPCParamSerializable theSerializer = (RPCParamSerializable)clsParam.getConstructor().newInstance();
				theSerializer.Deserialize(baSessionBuffer, iOffset);
				return theSerializer;
			}
			catch(Exception e) {
				throw new RuntimeException("create object fail", e);
			}
		}
	}

	/**
	 * Serialize writes at iOffset and returns the first offset after its bytes; Deserialize reads
	 * from iOffset onward.
	 */
	public interface RPCParamSerializable
	{
		int Serialize(byte[] baSessionBuffer, int iOffset) throws Throwable;
		void Deserialize(byte[] baSessionBuffer, int iOffset) throws Throwable;
	}

	public interface RPCAsyncCallResponseHandler
	{
		void OnResponse(byte[] baSessionBuffer, int iCallerPoint) throws Throwable;
	}

	/**
	 * Pairs one of the RPCE_ codes with an optional cause, and toString prints the code with its
	 * name.
	 */
	public static class RPCException extends Exception
	{
		private int m_iErrorCode;

		public RPCException(int iErrorCode, Throwable theCause)
		{
			super(theCause);
			m_iErrorCode = iErrorCode;
		}

		public RPCException(int iErrorCode)
		{
			this(iErrorCode, null);
		}

		public int getErrorCode()
		{
			return m_iErrorCode;
		}

		@Override
		public String toString()
		{
			return "(" + m_iErrorCode + "): " + getErrorString(m_iErrorCode);
		}

		/**
		 * A code not listed here falls through to the name RPCE_NOERROR.
		 */
		public String getErrorString(int code)
		{
			switch (code) {
			case RPCE_NOERROR: return "RPCE_NOERROR";
			case RPCE_CLIENT_TIMEOUT: return "RPCE_CLIENT_TIMEOUT";
			case RPCE_CLIENT_EXCEPTION: return "RPCE_CLIENT_EXCEPTION";
			case RPCE_CLIENT_CANCELED: return "RPCE_CLIENT_CANCELED";
			case RPCE_CLIENT_SHUTDOWN: return "RPCE_CLIENT_SHUTDOWN";

			case RPCE_SERVICE_PENDING: return "RPCE_SERVICE_PENDING";
			case RPCE_SERVICE_ABANDON_RESPONSE: return "RPCE_SERVICE_ABANDON_RESPONSE";

			case RPCE_SERVICE_NOT_FOUND: return "RPCE_SERVICE_NOT_FOUND";
			case RPCE_SERVICE_INVALID_PARAMETER: return "RPCE_SERVICE_INVALID_PARAMETER";

			case RPCE_NOT_SUPPORT: return "RPCE_NOT_SUPPORT";
			}
			return "RPCE_NOERROR";
		}
	}
}
