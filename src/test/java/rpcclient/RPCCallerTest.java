/*
 * Makes RPCCaller the invocation handler of a dynamic FileService proxy, so each interface call
 * becomes one RPC named after the method, sent to an NFSServer on a free local port. The tests
 * cover a synchronous reply decoded into ints, a method the server doesn't know, a timeout against
 * a server that never answers, an asynchronous reply handed to a handler registered with
 * RPCControlManager, and many quick replies in a row. Each test starts with a fresh server and a
 * 5-byte f.txt, which the stat request reads.
 */
package rpcclient;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rpcclient.RPCCaller.RPCException;
import stubs.NFSServer;

public class RPCCallerTest
{
	public interface FileService
	{
		int[] NFSAccess(byte[] baMessage) throws RPCException;
		void Unknown() throws RPCException;
	}

	@Rule
	public TemporaryFolder m_theFolder = new TemporaryFolder();
	private NFSServer m_theServer;

	@Before
	public void startServer() throws IOException
	{
		m_theServer = new NFSServer(0, m_theFolder.getRoot());
		Files.write(m_theFolder.getRoot().toPath().resolve("f.txt"), new byte[5]);
	}

	@After
	public void stopServer() throws IOException
	{
		m_theServer.close();
	}

	/**
	 * The remote address is set on the caller before the proxy is built, and every call through
	 * the proxy goes to this caller.
	 */
	static FileService proxy(RPCCaller theCaller, String strURL) throws IOException
	{
		theCaller.setRemoteAddr(RPCAddress.getAddress(strURL));
		return (FileService)Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class }, theCaller);
	}

	private FileService proxy(RPCCaller theCaller) throws IOException
	{
		return proxy(theCaller, "tcp://127.0.0.1:" + m_theServer.getPort());
	}

	/** An NFS message that asks for the stat of f.txt. */
	private static byte[] statMessage()
	{
		// Seven little-endian ints (28 bytes) plus the 6-byte path with its terminator make 34.
		// Class 1 asks for a stat, the handles and the offset are -1, which a stat doesn't use,
		// and 6 is the byte count of the path that follows.
		ByteBuffer theMessage = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
		theMessage.putInt(1).putInt(-1).putInt(-1).putInt(-1).putInt(0).putInt(6).putInt(0).put("f.txt\0".getBytes());
		return theMessage.array();
	}

	@Test
	public void syncCallSendsArgumentsAndDecodesTheReply() throws Exception
	{
		FileService theService = proxy(new RPCCaller());
		int[] aiReply = theService.NFSAccess(statMessage());
		// The NFSServer writes these ints after its return code. Index 4 is the result, index 6 is
		// the length of the 20-byte stat block, and index 8 is that block's size field, the 5
		// bytes of f.txt.
		assertEquals(0, aiReply[4]);
		assertEquals(20, aiReply[6]);
		assertEquals(5, aiReply[8]);
		// The server answers any method name other than NFSAccess with RPCE_SERVICE_NOT_FOUND.
		assertEquals(RPCCaller.RPCE_SERVICE_NOT_FOUND, assertThrows(RPCException.class, theService::Unknown).getErrorCode());
	}

	@Test
	public void syncCallWithoutReplyTimesOut() throws Exception
	{
		// The OS completes the connection into the backlog without accept being called, so the
		// request goes out and no reply ever comes.
		try ( ServerSocket theSilentServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) )
		{
			RPCCaller theCaller = new RPCCaller();
			theCaller.setTimeout(1000);
			FileService theService = proxy(theCaller, "tcp://127.0.0.1:" + theSilentServer.getLocalPort());
			assertEquals(RPCCaller.RPCE_CLIENT_TIMEOUT, assertThrows(RPCException.class, theService::Unknown).getErrorCode());
		}
	}

	@Test
	public void asyncCallReturnsAtOnceAndReachesTheHandler() throws Exception
	{
		BlockingQueue<byte[]> theReplies = new LinkedBlockingQueue<>();
		// The caller point travels in the request header, and the server copies the first 12 bytes
		// of that header into its reply; the check on offset 8 below confirms it comes back.
		int iCallerPoint = RPCControlManager.Instance().RegisterAsyncCallResponseHandler((baReply, iPoint) -> theReplies.add(baReply));
		try
		{
			RPCCaller theCaller = new RPCCaller();
			theCaller.setSyncCallFlag(false);
			theCaller.setCallerPoint(iCallerPoint);
			// An asynchronous call returns null at once, and the reply arrives through the queue.
			assertNull(proxy(theCaller).NFSAccess(statMessage()));
			byte[] baReply = theReplies.poll(5, TimeUnit.SECONDS);
			assertEquals(iCallerPoint, RPCCaller.RPCIntFromBytesArray(baReply, 8));
			assertEquals(0, RPCCaller.RPCIntFromBytesArray(baReply, 12));
			// The body starts at 16, after the 12-byte header and the 4-byte return code; 32 bytes
			// further on is the size field, which holds 5.
			assertEquals(5, RPCCaller.RPCIntFromBytesArray(baReply, 16 + 32));
		}
		finally
		{
			// Unregistering in finally stops the handler from outliving the test when an assertion
			// fails.
			RPCControlManager.Instance().UnregisterAsyncCallResponseHandler(iCallerPoint);
		}
	}

	/** A reply that comes back before Send returns must still reach the waiting caller. */
	@Test
	public void quickSyncRepliesAreNeverLost() throws Exception
	{
		// The server answers each frame at once with Nagle off, so a reply can arrive before the
		// send returns. Losing such a reply would show up as an error code other than the expected
		// one.
		FileService theService = proxy(new RPCCaller());
		for ( int iCall = 0; iCall < 2000; iCall++ )
		{
			assertEquals(RPCCaller.RPCE_SERVICE_NOT_FOUND, assertThrows(RPCException.class, theService::Unknown).getErrorCode());
		}
	}
}
