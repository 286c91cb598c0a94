/*
 * Checks connection sharing with one-way calls against a bare ServerSocket that never answers. Two
 * callers to the same local and remote address pair share one connection, bound to the requested
 * local IP. The client closes that connection after more than 25 seconds without traffic, and a
 * later call opens a new one. An LFSFile opened on an NFSServer beforehand can still be written
 * afterwards.
 */
package rpcclient;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rpcclient.RPCCallerTest.FileService;
import stubs.NFSServer;
import talverel.LFSFile;

public class RPCConnectionManagerTest
{
	@Rule
	public TemporaryFolder m_theFolder = new TemporaryFolder();

	/**
	 * Asynchronous and without the return flag, so the call waits for no reply, which this server
	 * would never send anyway.
	 */
	private static FileService oneWayProxy(String strURL) throws Exception
	{
		RPCCaller theCaller = new RPCCaller();
		theCaller.setSyncCallFlag(false);
		theCaller.setNeedReturnFlag(false);
		return RPCCallerTest.proxy(theCaller, strURL);
	}

	@Test
	public void callersShareOneConnectionThatClosesWhenIdle() throws Exception
	{
		try ( NFSServer theFileServer = new NFSServer(0, m_theFolder.getRoot());
			ServerSocket theServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) )
		{
			LFSFile theFile = new LFSFile("tcp://127.0.0.1:" + theFileServer.getPort() + "/a.txt");
			theFile.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_FOR_WRITE);

			String strURL = "127.0.0.2@tcp://127.0.0.1:" + theServer.getLocalPort();
			oneWayProxy(strURL).Unknown();
			oneWayProxy(strURL).Unknown();
			Socket theConnection = theServer.accept();
			assertEquals("127.0.0.2", theConnection.getInetAddress().getHostAddress());
			// both requests, 28 bytes each, come on the one connection
			new DataInputStream(theConnection.getInputStream()).readFully(new byte[56]);
			// If a second accept times out within one second, no further connection was opened.
			theServer.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, theServer::accept);

			theConnection.setSoTimeout(40000);
			long lStart = System.currentTimeMillis();
			// A read of -1 means the client closed its end, and the elapsed time shows this
			// happened only after more than 25 seconds idle.
			assertEquals(-1, theConnection.getInputStream().read());
			assertTrue(System.currentTimeMillis() - lStart > 25000);
			Thread.sleep(1000);

			oneWayProxy(strURL).Unknown();
			theServer.setSoTimeout(5000);
			theServer.accept().close();
			assertEquals(3, theFile.write(new byte[3], 0, 3));
			theFile.close();
			theConnection.close();
		}
	}
}
