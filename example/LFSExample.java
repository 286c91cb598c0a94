import java.nio.charset.StandardCharsets;

import rpcclient.RPCClient;
import talverel.LFSFile;
import talverel.TalveRel;

/**
 * Writes a few lines to a remote file, reads them back, prints them with the file's size, deletes
 * the file and shuts the library down.
 * <p>
 * Run: java -cp target/classes example/LFSExample.java tcp://127.0.0.1:1350/hello.txt
 * </p>
 */
public class LFSExample
{
	public static void main(String[] args) throws LFSFile.LFSException
	{
		StringBuilder theText = new StringBuilder();
		for ( int iLine = 1; iLine <= 12; iLine++ )
		{
			theText.append("Line ").append(iLine).append(": a remote file, written and read back in pieces.\n");
		}
		byte[] baWrite = theText.toString().getBytes(StandardCharsets.UTF_8);

		try
		{
			LFSFile theFile = new LFSFile(args[0]);
			theFile.open(LFSFile.LFS_OPEN_WITH_CREATE | LFSFile.LFS_OPEN_WITH_TRUNCATE | LFSFile.LFS_OPEN_FOR_READ | LFSFile.LFS_OPEN_FOR_WRITE);
			System.out.println("wrote " + theFile.write(baWrite, 0, baWrite.length) + " bytes:");
			System.out.print(theText);
			theFile.seek(0);
			byte[] baRead = new byte[baWrite.length];
			int iBytesRead = theFile.read(baRead, 0, baRead.length);
			System.out.println("read " + iBytesRead + " bytes:");
			System.out.print(new String(baRead, 0, iBytesRead, StandardCharsets.UTF_8));
			theFile.close();
			System.out.println("size: " + theFile.stat().m_lSize + " bytes");
			theFile.delete();
		}
		finally
		{
			TalveRel.Instance().OnExit();
			RPCClient.Instance().OnExit();
		}
	}
}
