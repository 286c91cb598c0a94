/*
 * Checks how RPCAddress.getAddress turns URLs into TCP endpoints: the local bind address, the
 * lower-cased host, the port and its fallback, and which inputs it refuses.
 */
package rpcclient;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.InvalidParameterException;

import org.junit.Test;

public class RPCAddressTest
{
	@Test
	public void parsesTCPAddresses() throws Exception
	{
		RPCTCPAddress theAddress = (RPCTCPAddress)RPCAddress.getAddress("127.0.0.2@TCP://Host:1350/x/y");
		assertEquals("127.0.0.2", theAddress.getLocIP());
		assertEquals("host", theAddress.getIP());
		assertEquals(1350, theAddress.getPort());
		// A missing port gives 135, and so does 70000, which lies outside 1 to 65535.
		assertEquals(135, ((RPCTCPAddress)RPCAddress.getAddress("tcp://host")).getPort());
		assertEquals(135, ((RPCTCPAddress)RPCAddress.getAddress("tcp://host:70000")).getPort());
		assertThrows(InvalidParameterException.class, () -> RPCAddress.getAddress(null));
		assertThrows(IOException.class, () -> RPCAddress.getAddress("udp://host:1350"));
		// their hashes collide, yet they are two endpoints
		assertNotEquals(RPCAddress.getAddress("tcp://127.0.0.1:1381"), RPCAddress.getAddress("tcp://127.0.0.2:1350"));
	}
}
