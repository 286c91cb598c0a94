/*
 * Describes a TCP endpoint used as a connection-map key, optionally with a local IP to bind from.
 * Equality and a cached hash cover IP, port and local IP, so addresses that differ only in local
 * IP get separate connections. Every setter recomputes the cache.
 */
package rpcclient;

import java.util.Objects;

public final class RPCTCPAddress extends RPCAddress
{
	public RPCTCPAddress( String strIP, int iPort )
	{
		this( null, strIP, iPort );
	}

	public RPCTCPAddress( String str_localIP, String strIP, int iPort )
	{
		m_strLocIP = str_localIP;
		m_strIP = strIP;
		m_iPort = iPort;
		CalculateHashCode();
	}

	//override
	@Override
	public synchronized boolean equals( Object theOther )
	{
	    if ( this == theOther )
	        return true;
	    else if ( null == theOther )
	        return false;

	    if ( getClass() != theOther.getClass() )
	        return false;

	    final RPCTCPAddress theOtherTCPAddress = (RPCTCPAddress)theOther;
	    // The IP comparison is exact string equality, so a host name and its numeric IP count as
	    // different keys.
	    return m_iPort == theOtherTCPAddress.m_iPort && m_strIP.equals(theOtherTCPAddress.m_strIP)
	        && Objects.equals(m_strLocIP, theOtherTCPAddress.m_strLocIP);
	}

	@Override
    public synchronized int hashCode()
    {
        return m_iHashCode;
    }

	@Override
	public synchronized String toString()
	{
		if(m_strLocIP != null){
			// This text prefixes the connection threads' log lines.
			return "loc:" + m_strLocIP + ";" + "tcp://" + m_strIP + ":" + m_iPort;
		}
		else{
			return "tcp://" + m_strIP + ":" + m_iPort;
		}
	}

	// helper function
	public synchronized String getIP()
	{
		return m_strIP;
	}

	/**
	 * Setting the IP, port or local IP recomputes the hash, so doing it while the address is a
	 * connection-map key makes lookups miss it.
	 */
	public synchronized void setIP( String strIP )
	{
		m_strIP = strIP;
		CalculateHashCode();
	}

	public synchronized int getPort()
	{
		return m_iPort;
	}

	public synchronized void setPort( int iPort )
	{
		m_iPort = iPort;
		CalculateHashCode();
	}

	// helper function
	public String getLocIP()
	{
		return m_strLocIP;
	}

	public synchronized void setLocIP(String strLocIP)
	{
		m_strLocIP = strLocIP;
		CalculateHashCode();
	}

	private void CalculateHashCode()
	{
	    // Requires a non-null IP: it is dereferenced here, so constructing with a null IP throws
	    // NullPointerException. The local IP is folded in only when present, so a null local IP
	    // hashes like the two-field form.
	    m_iHashCode = 31 * m_strIP.hashCode() + m_iPort;
		if(m_strLocIP != null){
			m_iHashCode = m_iHashCode * 31 + m_strLocIP.hashCode();
		}
	}
	
	//  data member
	private String m_strIP;
	private String m_strLocIP;
	private int m_iPort;
	
	// cached hash code
	private int m_iHashCode;
}
