/*
 * Runs LFSFile against an NFSServer that serves a temporary folder, and checks the file operations
 * against the real files on disk. The operations are open with its flags, close, write, read,
 * seek, truncate, IOControl, and stat and delete by path. It also covers the asynchronous forms
 * that finish through an LFSIOCB, cancelling, timeouts, an unreachable server, keep-alive, and
 * many quick rounds. A silent ServerSocket serves the tests that need a request to stay
 * unanswered. The last test runs the example program in a child JVM.
 */
package talverel;

import static org.junit.Assert.*;
import static talverel.LFSFile.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import rpcclient.RPCCaller.RPCException;
import stubs.NFSServer;

public class LFSFileTest
{
	/**
	 * Create if missing, open for both read and write; most tests open with these flags.
	 */
	private static final int RW = LFS_OPEN_WITH_CREATE | LFS_OPEN_FOR_READ | LFS_OPEN_FOR_WRITE;

	@Rule
	public TemporaryFolder m_theFolder = new TemporaryFolder();
	private NFSServer m_theServer;

	@Before
	public void startServer() throws IOException
	{
		m_theServer = new NFSServer(0, m_theFolder.getRoot());
	}

	@After
	public void stopServer() throws IOException
	{
		m_theServer.close();
	}

	private String url(String strPath)
	{
		return "tcp://127.0.0.1:" + m_theServer.getPort() + "/" + strPath;
	}

	private File file(String strPath)
	{
		return new File(m_theFolder.getRoot(), strPath);
	}

	private LFSFile open(String strPath) throws LFSException
	{
		LFSFile theFile = new LFSFile(url(strPath));
		theFile.open(RW);
		return theFile;
	}

	/**
	 * Each byte depends only on its index: index 37 gives 259, which becomes 3 as a byte. So
	 * data(10) equals the first 10 bytes of data(1300).
	 */
	static byte[] data(int iLength)
	{
		byte[] baData = new byte[iLength];
		for ( int iIndex = 0; iIndex < iLength; iIndex++ )
			baData[iIndex] = (byte)(iIndex * 7);
		return baData;
	}

	/**
	 * Asserts the call throws LFSException and that the exception carries the given error code.
	 */
	static void assertError(int iErrorCode, ThrowingRunnable theCall)
	{
		assertEquals(iErrorCode, assertThrows(LFSException.class, theCall).getErrorCode());
	}

	/** A server that accepts connections and never answers. */
	static ServerSocket silentServer() throws IOException
	{
		// Connections complete into the backlog of 50 without accept being called, so clients
		// connect and then wait forever for a reply.
		return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Test
	public void openCreatesFoldersAndTruncates() throws Exception
	{
		LFSFile theFile = new LFSFile(url("sub/dir/a.txt"));
		// LFS_OPEN_WITH_RECURSIVE lets the open create the missing folders sub and sub/dir.
		theFile.open(RW | LFS_OPEN_WITH_RECURSIVE);
		assertTrue(theFile.isOpen());
		theFile.write(data(3), 0, 3);
		assertEquals(3, file("sub/dir/a.txt").length());
		// Opening again on the same object with TRUNCATE empties the file and leaves the object
		// open.
		theFile.open(LFS_OPEN_FOR_WRITE | LFS_OPEN_WITH_TRUNCATE);
		assertTrue(theFile.isOpen());
		assertEquals(0, file("sub/dir/a.txt").length());
		theFile.close();
	}

	@Test
	public void openRejectsMissingFileAndBadURL()
	{
		// Without CREATE, a missing file is refused at open.
		assertError(LFSERR_FILE_NOT_FOUND, () -> new LFSFile(url("none.txt")).open(LFS_OPEN_FOR_READ));
		// Bad URLs fail in the constructor itself: here a protocol other than tcp, and below a URL
		// with no path.
		assertError(LFSERR_INVALID_PATH_NAME, () -> new LFSFile("udp://127.0.0.1:1350/a.txt"));
		assertError(LFSERR_INVALID_PATH_NAME, () -> new LFSFile("tcp://127.0.0.1:1350"));
	}

	@Test
	public void closeDropsTheHandleOnce() throws Exception
	{
		LFSFile theFile = open("a.txt");
		theFile.close();
		assertFalse(theFile.isOpen());
		// A second close finds no handle and gives LFSERR_INVALID_FILE.
		assertError(LFSERR_INVALID_FILE, theFile::close);
	}

	@Test
	public void writeSendsEveryPiece() throws Exception
	{
		byte[] baData = data(1310);
		LFSFile theFile = open("a.txt");
		// Writes 1300 bytes taken from offset 10 of the 1310-byte array.
		assertEquals(1300, theFile.write(baData, 10, 1300));
		assertArrayEquals(Arrays.copyOfRange(baData, 10, 1310), Files.readAllBytes(file("a.txt").toPath()));
		// Offset 10 plus 1301 bytes reaches 1311, one past the array; an offset of 1310 leaves no
		// byte to take. Both are refused.
		assertError(LFSERR_INVALID_PARAMETER, () -> theFile.write(baData, 10, 1301));
		assertError(LFSERR_INVALID_PARAMETER, () -> theFile.write(baData, 1310, 1));
		theFile.close();
	}

	@Test
	public void readGetsEveryPieceUpToTheEnd() throws Exception
	{
		byte[] baData = data(1300);
		Files.write(file("a.txt").toPath(), baData);
		LFSFile theFile = open("a.txt");
		byte[] baRead = new byte[2000];
		// The request for 1995 bytes stops at the end of the 1300-byte file. The bytes land from
		// index 5 of the buffer.
		assertEquals(1300, theFile.read(baRead, 5, 1995));
		assertArrayEquals(baData, Arrays.copyOfRange(baRead, 5, 1305));
		theFile.close();
	}

	@Test
	public void seekMovesWhereReadAndWriteStart() throws Exception
	{
		Files.write(file("a.txt").toPath(), "0123456789".getBytes());
		LFSFile theFile = open("a.txt");
		// seek returns the new position.
		assertEquals(4, theFile.seek(4));
		byte[] baRead = new byte[3];
		theFile.read(baRead, 0, 3);
		assertEquals("456", new String(baRead));
		assertEquals(1, theFile.seek(1));
		// Writing at position 1 overwrites bytes 1 and 2, which gives "0ab3456789".
		theFile.write("ab".getBytes(), 0, 2);
		theFile.close();
		assertEquals("0ab3456789", new String(Files.readAllBytes(file("a.txt").toPath())));
	}

	@Test
	public void truncateCutsTheFile() throws Exception
	{
		Files.write(file("a.txt").toPath(), data(1300));
		LFSFile theFile = open("a.txt");
		// truncate returns the new length.
		assertEquals(10, theFile.truncate(10));
		theFile.close();
		assertArrayEquals(data(10), Files.readAllBytes(file("a.txt").toPath()));
	}

	@Test
	public void ioControlReadsBackIntoTheBuffer() throws Exception
	{
		LFSFile theFile = open("a.txt");
		byte[] baControl = { 1, 2, 3, 4, 5, 0, 0, 0 };
		// The server echoes the leading bytes it was sent, so reading them back over the front of
		// the buffer leaves the array unchanged. The call returns the count, 3.
		assertEquals(3, theFile.IOControl(baControl, 5, 3));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0 }, baControl);
		theFile.close();
	}

	@Test
	public void statDescribesTheFileByPath() throws Exception
	{
		Files.write(file("a.txt").toPath(), data(1300));
		// stat and delete work by path, without opening the file.
		LFSFileInfo theInfo = new LFSFile(url("a.txt")).stat();
		assertEquals(1300, theInfo.m_lSize);
		assertEquals(0, theInfo.m_iAttributes);
		// The modified time is given in whole seconds.
		assertEquals(file("a.txt").lastModified() / 1000, theInfo.m_lTimeModified);
		assertError(LFSERR_FILE_NOT_FOUND, () -> new LFSFile(url("none.txt")).stat());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		Files.write(file("a.txt").toPath(), data(10));
		new LFSFile(url("a.txt")).delete();
		assertFalse(file("a.txt").exists());
	}

	@Test
	public void asyncOperationsCompleteThroughTheBlock() throws Exception
	{
		LFSFile theFile = new LFSFile(url("a.txt"));
		LFSIOCB theIOCB = new LFSIOCB();
		theFile.open(RW, theIOCB);
		assertTrue(theIOCB.WaitForComplete(5000));
		assertTrue(theFile.isOpen());
		assertEquals(-1, theFile.write(data(1300), 0, 1300, theIOCB));
		assertTrue(theIOCB.WaitForComplete(5000));
		assertEquals(1300, theIOCB.getBytesWrite());
		assertEquals(1300, theIOCB.getOffset());
		// the handle's own position goes back to 0; the reused block goes on from 1300
		theFile.seek(0);
		theFile.write(data(1300), 0, 20, theIOCB);
		assertTrue(theIOCB.WaitForComplete(5000));
		assertEquals(1320, theIOCB.getOffset());
		theFile.seek(1300, theIOCB);
		assertTrue(theIOCB.WaitForComplete(5000));
		byte[] baRead = new byte[20];
		// The read starts at 1300, where the asynchronous seek put the block, so it gets the 20
		// bytes written there, which equal data(20). The stat that follows then sees 1300 + 20 =
		// 1320.
		theFile.read(baRead, 0, 20, theIOCB);
		assertTrue(theIOCB.WaitForComplete(5000));
		assertEquals(0, theIOCB.getResult());
		assertEquals(20, theIOCB.getBytesRead());
		assertArrayEquals(data(20), baRead);
		assertNull(theFile.stat(theIOCB));
		assertTrue(theIOCB.WaitForComplete(5000));
		assertEquals(1320, theIOCB.getFileInfo().m_lSize);
		theFile.close();
	}

	@Test
	public void cancelCompletesAPendingOperation() throws Exception
	{
		try ( ServerSocket theSilentServer = silentServer() )
		{
			LFSFile theFile = new LFSFile("tcp://127.0.0.1:" + theSilentServer.getLocalPort() + "/a.txt");
			LFSIOCB theIOCB = new LFSIOCB();
			// Against the silent server the open stays pending until IOCancel completes it with
			// LFSERR_IO_CANCEL.
			theFile.open(RW, theIOCB);
			assertFalse(theIOCB.getCompleteFlag());
			LFSFile.IOCancel(theIOCB);
			assertTrue(theIOCB.getCompleteFlag());
			assertEquals(LFSERR_IO_CANCEL, theIOCB.getResult());
			// an interrupted synchronous call is cancelled too
			Thread.currentThread().interrupt();
			assertError(LFSERR_IO_CANCEL, () -> theFile.open(RW));
			assertFalse(theFile.isOpen());
		}
	}

	@Test
	public void unansweredRequestTimesOut() throws Exception
	{
		try ( ServerSocket theSilentServer = silentServer() )
		{
			LFSFile theFile = new LFSFile("tcp://127.0.0.1:" + theSilentServer.getLocalPort() + "/a.txt");
			long lStart = System.currentTimeMillis();
			assertError(LFSERR_IO_TIMEOUT, () -> theFile.open(RW));
			// The call fails only after about five seconds; 4900 leaves slack for clock
			// granularity.
			assertTrue(System.currentTimeMillis() - lStart >= 4900);
		}
	}

	@Test
	public void unreachableServerGivesLFSException() throws Exception
	{
		// The port is taken from a socket that is already closed, so the connect is refused.
		// LFSFile reports this as FILE_SYSTEM_NOT_FOUND, with the RPCException kept as the cause.
		int iPort;
		try ( ServerSocket theClosedServer = silentServer() )
		{
			iPort = theClosedServer.getLocalPort();
		}
		LFSException theException = assertThrows(LFSException.class, () -> new LFSFile("tcp://127.0.0.1:" + iPort + "/a.txt").open(RW));
		assertEquals(LFSERR_FILE_SYSTEM_NOT_FOUND, theException.getErrorCode());
		assertTrue(theException.getCause() instanceof RPCException);
	}

	@Test
	public void keepAliveHoldsWhileTheServerAnswersAndDropsAfter() throws Exception
	{
		LFSFile theFirst = new LFSFile(url("a.txt"));
		LFSFile theSecond = new LFSFile(url("b.txt"));
		theFirst.open(RW | LFS_OPEN_WITH_KEEPALIVE);
		theSecond.open(RW | LFS_OPEN_WITH_KEEPALIVE);
		// While the server answers, both keep-alive handles stay open through the 12 seconds. Once
		// it stops, the loop polls for up to 16 seconds until both handles have closed themselves.
		Thread.sleep(12000);
		assertTrue(theFirst.isOpen() && theSecond.isOpen());
		m_theServer.close();
		long lStopped = System.currentTimeMillis();
		while ( (theFirst.isOpen() || theSecond.isOpen()) && System.currentTimeMillis() - lStopped < 16000 )
			Thread.sleep(200);
		assertFalse(theFirst.isOpen());
		assertFalse(theSecond.isOpen());
		assertError(LFSERR_INVALID_FILE, () -> theFirst.read(new byte[1], 0, 1));
	}

	/** Many rounds against a server that answers at once: no reply may overtake its request. */
	@Test
	public void quickRepliesAreNeverLost() throws Exception
	{
		byte[] baData = data(1300);
		byte[] baRead = new byte[1300];
		LFSFile theFile = new LFSFile(url("a.txt"));
		// Each round does open, write, seek, read, stat, IOControl and close on one object. A
		// reply that is lost or matched to the wrong request would break one of the asserted
		// values.
		for ( int iRound = 0; iRound < 200; iRound++ )
		{
			theFile.open(RW | LFS_OPEN_WITH_TRUNCATE);
			theFile.write(baData, 0, 1300);
			theFile.seek(0);
			assertEquals(1300, theFile.read(baRead, 0, 1300));
			assertEquals(1300, theFile.stat().m_lSize);
			assertEquals(4, theFile.IOControl(baRead, 4, 4));
			theFile.close();
		}
		assertArrayEquals(baData, baRead);
	}

	@Test
	public void onExitLetsTheProgramEnd() throws Exception
	{
		// Runs LFSExample with the java source launcher in a child process. The child ends within
		// 20 seconds only if its OnExit calls let the JVM finish.
		Process theProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
			"example/LFSExample.java", url("hello.txt")).redirectErrorStream(true).start();
		try
		{
			assertTrue(theProcess.waitFor(20, TimeUnit.SECONDS));
			String strOutput = new String(theProcess.getInputStream().readAllBytes());
			assertEquals(strOutput, 0, theProcess.exitValue());
			// 12 lines of 55 characters each, plus one more for each of the 12 line numbers and a
			// second for each of the 3 two-digit ones: 660 + 12 + 3 = 675 bytes.
			assertTrue(strOutput, strOutput.contains("size: 675 bytes"));
			assertFalse(file("hello.txt").exists());
		}
		finally
		{
			// destroyForcibly in finally keeps a hung child from outliving the test.
			theProcess.destroyForcibly();
		}
	}
}
