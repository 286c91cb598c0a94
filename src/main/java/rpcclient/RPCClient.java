/*
 * A lazily created single instance whose OnExit hands shutdown to the shared connection manager.
 */
package rpcclient;

public final class RPCClient
{
	private RPCClient()
	{
	}

	public void OnExit()
	{
		RPCConnectionManager.getInstance().OnExit();
	}

	public static RPCClient Instance()
	{
		return SingletonHolder._singleInstance;
	}

	private static final class SingletonHolder
	{
		private static final RPCClient _singleInstance = new RPCClient();
	}
}
