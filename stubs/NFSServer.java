/*
 * Stand-in for the remote file server, which is not part of this repository and can't be had.
 * It is a small working replacement written from the client's code (RPCCaller, RPCControlManager,
 * LFSControlManager.NFSMessage, LFSFile.LFSIOCB), JDK only: it answers the client's RPC frames
 * and serves the files under a root folder for real.
 *
 * Start: java stubs/NFSServer.java PORT ROOT   (listens on 127.0.0.1:PORT until stopped)
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NFSServer implements Closeable
{
	// io classes: the ordinals of LFSControlManager.LFSIOClass
	private static final int IO_KEEPALIVE = 0, IO_STAT = 1, IO_OPEN = 2, IO_CLOSE = 3, IO_SEEK = 4,
		IO_TRUNCATE = 5, IO_WRITE = 6, IO_READ = 7, IO_IOCONTROL = 8, IO_DELETE = 9;

	// open flags and error codes as LFSFile defines them
	private static final int OPEN_WITH_CREATE = 0x08000000, OPEN_WITH_TRUNCATE = 0x04000000,
		OPEN_WITH_RECURSIVE = 0x02000000, OPEN_FOR_READ = 0x00800000, OPEN_FOR_WRITE = 0x00400000;
	private static final int ERR_END_OF_FILE = -2005, ERR_INVALID_CLASS = -2007, ERR_ACCESS_CONFLICT = -2008,
		ERR_INVALID_HANDLE = -2010, ERR_FILE_NOT_FOUND = -2014, ERR_PATH_NAME_NOT_FOUND = -2016,
		ERR_SYSTEM_INTERNAL_ERROR = -2019;
	private static final int RPCE_SERVICE_NOT_FOUND = -1151;
	private static final long CURRENT_OFFSET = 0xffffffffL;

	public static void main(String[] args) throws IOException
	{
		NFSServer theServer = new NFSServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("NFSServer listening on 127.0.0.1:" + theServer.getPort() + ", root " + theServer.m_theRoot.getAbsolutePath());
	}

	/**
	 * Creates the root folder if missing, listens on 127.0.0.1:iPort (0 picks a free port) and
	 * serves each connection on a thread of its own until close.
	 */
	public NFSServer(int iPort, File theRoot) throws IOException
	{
		m_theRoot = theRoot;
		Files.createDirectories(theRoot.toPath());
		m_theServerSocket = new ServerSocket(iPort, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::acceptLoop, "NFSServer accept").start();
	}

	public int getPort()
	{
		return m_theServerSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		m_theServerSocket.close();
		synchronized ( this )
		{
			for ( Socket theSocket : m_listSockets )
				theSocket.close();
			for ( Handle theHandle : m_mapHandles.values() )
				theHandle.m_theFile.close();
			m_mapHandles.clear();
		}
	}

	private void acceptLoop()
	{
		try
		{
			while ( true )
			{
				Socket theSocket = m_theServerSocket.accept();
				theSocket.setTcpNoDelay(true);
				synchronized ( this )
				{
					m_listSockets.add(theSocket);
				}
				new Thread(() -> serve(theSocket), "NFSServer connection").start();
			}
		}
		catch ( IOException e )
		{
			// closed
		}
	}

	/**
	 * Reads whole frames, however the stream splits or joins them, and answers each one that asks
	 * for a return. A frame that is not 'K' or too short ends the connection.
	 */
	private void serve(Socket theSocket)
	{
		try ( Socket theClosingSocket = theSocket )
		{
			DataInputStream theInput = new DataInputStream(theSocket.getInputStream());
			OutputStream theOutput = theSocket.getOutputStream();
			byte[] baHeader = new byte[4];
			while ( true )
			{
				theInput.readFully(baHeader);
				int iLength = ((baHeader[1] >> 4) & 0xf) | ((baHeader[2] << 4) & 0xff0) | ((baHeader[3] << 12) & 0x1000);
				if ( 'K' != baHeader[0] || iLength < 28 )
					return;
				byte[] baRequest = new byte[iLength];
				System.arraycopy(baHeader, 0, baRequest, 0, 4);
				theInput.readFully(baRequest, 4, iLength - 4);
				if ( 0 == (baRequest[3] & 0x40) )
					continue;

				String strMethod = new String(baRequest, 12, 11, StandardCharsets.UTF_8).replace("\0", "");
				ByteBuffer theReply = ByteBuffer.allocate(768).order(ByteOrder.LITTLE_ENDIAN);
				theReply.put(baRequest, 0, 12);
				if ( "NFSAccess".equals(strMethod) )
				{
					theReply.putInt(0);
					access(ByteBuffer.wrap(baRequest, 28, iLength - 28).order(ByteOrder.LITTLE_ENDIAN), theReply);
				}
				else
				{
					theReply.putInt(RPCE_SERVICE_NOT_FOUND);
				}
				int iReplyLength = theReply.position();
				byte[] baReply = theReply.array();
				baReply[1] = (byte)((iReplyLength & 0xf) << 4);
				baReply[2] = (byte)((iReplyLength & 0xff0) >> 4);
				baReply[3] = (byte)((baRequest[3] & 0x20) | ((iReplyLength & 0x1000) >> 12));
				theOutput.write(baReply, 0, iReplyLength);
			}
		}
		catch ( IOException e )
		{
			// the client or close() ended the connection
		}
		finally
		{
			synchronized ( this )
			{
				m_listSockets.remove(theSocket);
			}
		}
	}

	/**
	 * Carries out one NFSMessage and puts the reply as NFSMessage.Deserialize reads it.
	 */
	private synchronized void access(ByteBuffer theRequest, ByteBuffer theReply)
	{
		int iIOClass = theRequest.getInt();
		int hLocalFile = theRequest.getInt();
		int hRemoteFile = theRequest.getInt();
		long lOffset = theRequest.getInt() & 0xffffffffL;
		int iOpenFlag = theRequest.getInt();
		int iBytesWrite = theRequest.getInt();
		int iBytesRead = theRequest.getInt();
		byte[] baWrite = new byte[iBytesWrite];
		theRequest.get(baWrite);

		int iResult = 0;
		int iBytesWritten = 0;
		byte[] baRead = new byte[0];
		Handle theHandle = m_mapHandles.get(hRemoteFile);
		try
		{
			switch ( iIOClass )
			{
			case IO_STAT:
			case IO_OPEN:
			case IO_DELETE:
				{
					File theFile = new File(m_theRoot, new String(baWrite, StandardCharsets.UTF_8).replace("\0", ""));
					if ( IO_OPEN == iIOClass )
					{
						if ( 0 != (iOpenFlag & OPEN_WITH_RECURSIVE) )
							Files.createDirectories(theFile.getParentFile().toPath());
						if ( !theFile.getParentFile().isDirectory() )
							throw new LFSError(ERR_PATH_NAME_NOT_FOUND);
						if ( !theFile.isFile() && (0 == (iOpenFlag & OPEN_WITH_CREATE) || theFile.exists()) )
							throw new LFSError(ERR_FILE_NOT_FOUND);
						theHandle = new Handle(new RandomAccessFile(theFile, "rw"), iOpenFlag);
						if ( 0 != (iOpenFlag & OPEN_WITH_TRUNCATE) )
							theHandle.m_theFile.setLength(0);
						hRemoteFile = ++m_hLastHandle;
						m_mapHandles.put(hRemoteFile, theHandle);
						lOffset = 0;
					}
					else if ( IO_STAT == iIOClass )
					{
						BasicFileAttributes theAttributes = Files.readAttributes(theFile.toPath(), BasicFileAttributes.class);
						ByteBuffer theInfo = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
						theInfo.putInt(theAttributes.isDirectory() ? 0x10 : 0);
						theInfo.putInt((int)theAttributes.size());
						theInfo.putInt((int)(theAttributes.creationTime().toMillis() / 1000));
						theInfo.putInt((int)(theAttributes.lastModifiedTime().toMillis() / 1000));
						theInfo.putInt((int)(theAttributes.lastAccessTime().toMillis() / 1000));
						baRead = theInfo.array();
					}
					else
					{
						Files.delete(theFile.toPath());
					}
				}
				break;
			case IO_KEEPALIVE:
			case IO_CLOSE:
			case IO_SEEK:
			case IO_TRUNCATE:
			case IO_WRITE:
			case IO_READ:
			case IO_IOCONTROL:
				{
					if ( null == theHandle )
						throw new LFSError(ERR_INVALID_HANDLE);
					long lStart = (CURRENT_OFFSET == lOffset) ? theHandle.m_lPosition : lOffset;
					lOffset = theHandle.m_lPosition;
					if ( IO_CLOSE == iIOClass )
					{
						m_mapHandles.remove(hRemoteFile);
						theHandle.m_theFile.close();
					}
					else if ( IO_SEEK == iIOClass )
					{
						lOffset = lStart;
					}
					else if ( IO_TRUNCATE == iIOClass )
					{
						theHandle.check(OPEN_FOR_WRITE);
						theHandle.m_theFile.setLength(lStart);
						lOffset = lStart;
					}
					else if ( IO_WRITE == iIOClass )
					{
						theHandle.check(OPEN_FOR_WRITE);
						theHandle.m_theFile.seek(lStart);
						theHandle.m_theFile.write(baWrite);
						iBytesWritten = iBytesWrite;
						lOffset = lStart + iBytesWrite;
					}
					else if ( IO_READ == iIOClass )
					{
						theHandle.check(OPEN_FOR_READ);
						theHandle.m_theFile.seek(lStart);
						baRead = new byte[iBytesRead];
						int iGot = theHandle.m_theFile.read(baRead);
						if ( iGot <= 0 )
							throw new LFSError(ERR_END_OF_FILE);
						baRead = Arrays.copyOf(baRead, iGot);
						lOffset = lStart + iGot;
					}
					else if ( IO_IOCONTROL == iIOClass )
					{
						iBytesWritten = iBytesWrite;
						baRead = Arrays.copyOf(baWrite, Math.min(iBytesWrite, iBytesRead));
					}
					theHandle.m_lPosition = lOffset;
				}
				break;
			default:
				throw new LFSError(ERR_INVALID_CLASS);
			}
		}
		catch ( LFSError e )
		{
			iResult = e.m_iErrorCode;
		}
		catch ( NoSuchFileException e )
		{
			iResult = ERR_FILE_NOT_FOUND;
		}
		catch ( IOException e )
		{
			iResult = ERR_SYSTEM_INTERNAL_ERROR;
		}
		if ( iResult < 0 )
		{
			iBytesWritten = 0;
			baRead = new byte[0];
		}
		theReply.putInt(iIOClass).putInt(hLocalFile).putInt(hRemoteFile).putInt((int)lOffset).putInt(iResult);
		theReply.putInt(iBytesWritten).putInt(baRead.length).put(baRead);
	}

	private static final class Handle
	{
		Handle(RandomAccessFile theFile, int iOpenFlag)
		{
			m_theFile = theFile;
			m_iOpenFlag = iOpenFlag;
		}

		void check(int iNeededFlag) throws LFSError
		{
			if ( 0 == (m_iOpenFlag & iNeededFlag) )
				throw new LFSError(ERR_ACCESS_CONFLICT);
		}

		final RandomAccessFile m_theFile;
		final int m_iOpenFlag;
		long m_lPosition;
	}

	private static final class LFSError extends Exception
	{
		LFSError(int iErrorCode)
		{
			m_iErrorCode = iErrorCode;
		}

		final int m_iErrorCode;
	}

	private final File m_theRoot;
	private final ServerSocket m_theServerSocket;
	private final List<Socket> m_listSockets = new ArrayList<>();
	private final Map<Integer, Handle> m_mapHandles = new HashMap<>();
	private int m_hLastHandle;
}
