/*
 * Abstract base for one link to a remote RPC address. Subclasses implement connecting,
 * disconnecting and sending, and reach the owning manager and the address that keys them in its
 * map through the protected getters.
 */
package rpcclient;

public abstract class RPCConnection
{
	public abstract void Connect();
	public abstract void Disconnect();
	public abstract boolean Send( byte[] baSessionBuffer );

	//constructor
	protected RPCConnection( RPCConnectionManager theManager, RPCAddress addrRemote )
	{
		m_theManager = theManager;
		m_addrRemote = addrRemote;
	}

	// helper function
	protected RPCConnectionManager getConnectionManager()
	{
		return m_theManager;
	}

	protected RPCAddress getRemoteAddr()
	{
		return m_addrRemote;
	}

	//  data member
	private RPCConnectionManager m_theManager;
	private RPCAddress m_addrRemote;

}
