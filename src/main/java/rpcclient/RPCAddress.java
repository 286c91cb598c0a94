/*
 * Turns a URL string into an RPC address. The text is trimmed and lower-cased, and only tcp URLs
 * are recognised, optionally prefixed by a local address and "@". Any other URL raises an
 * IOException.
 */
package rpcclient;

import java.io.IOException;
import java.security.InvalidParameterException;

public abstract class RPCAddress
{
	private static int RPC_DEFAULT_TCP_PORT	= 135;
	
    public static RPCAddress getAddress(String url) throws IOException
    {
    	if ( null == url )
    	{
    		throw new InvalidParameterException("Invalid URL: " + url);
    	}
    	return parseURL(url);
    }
 
    private static RPCAddress parseURL(String str_url) throws IOException
    {
		RPCAddress rpc_address = null;
		String strTempPathName = str_url.toLowerCase().trim();
    	
    	if ( isTCP(strTempPathName) )
    	{
    		rpc_address = parseTCP(strTempPathName);
    	}
		
		if ( null == rpc_address )
		{
			throw new IOException("Cannot connect to " + str_url);
		}
		
		return rpc_address;
    }
 
    private static boolean isTCP(String url)
    {
    	return url.startsWith("tcp://") || url.indexOf("@tcp://") >= 0;
    }
 
    private static RPCTCPAddress parseTCP(String str_url)
    {
    	RPCTCPAddress rpc_address = null;
    	String str_localIP = null;
    	String str_remoteIP = null;
    	int iPort = 0;
    	
    	int iToken = str_url.indexOf("@tcp://");
    	if ( iToken > 0 )
    	{
    		str_localIP = str_url.substring(0, iToken);
    		str_url = str_url.substring(iToken+1);
    	}
    	else if ( iToken == 0)
    	{
    		str_url = str_url.substring(iToken+1);
    	}
    
    	iToken = str_url.indexOf('/', 6);
    	if ( iToken < 0 )
    	{
    		str_remoteIP = str_url.substring(6);
    	}
    	else
    	{
    		str_remoteIP = str_url.substring(6, iToken);
    	}
    	
    	iToken = str_remoteIP.indexOf(':');
    	if ( iToken < 0 )
    	{
    		iPort = RPC_DEFAULT_TCP_PORT;
    	}
    	else
    	{
    		iPort = Integer.parseInt(str_remoteIP.substring(iToken+1));
    		// A port outside 1 to 65535 falls back to 135, the same as when no port is given.
    		if ( iPort <= 0 || iPort > 65535)
    		{
    			iPort = RPC_DEFAULT_TCP_PORT;
    		}
    		str_remoteIP = str_remoteIP.substring(0, iToken);
    	}
    	
		rpc_address = new RPCTCPAddress(str_localIP, str_remoteIP, iPort );
    	
    	return rpc_address;
    }

}
