/*
 * Process-wide singleton that keeps one connection per remote address and routes outgoing session
 * buffers to it. Send looks up or creates the connection under the map lock, then connects outside
 * the lock and hands the buffer over. Connections call RemoveConnection when they tear down, and
 * OnExit disconnects every connection still registered.
 */
package rpcclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class RPCConnectionManager
{
    private RPCConnectionManager() {}
    
    private static final class SingletonHolder
    {
        /**
         * Created when getInstance first loads the holder class; JVM class initialization runs
         * this once without explicit locking.
         */
        private static final RPCConnectionManager _singleInstance = new RPCConnectionManager();
    }
    
    public static RPCConnectionManager getInstance()
    {
        return SingletonHolder._singleInstance;
    }
    
    public boolean Send( RPCAddress addrRemote, byte[] baSessionBuffer )
    {
        boolean bCreateFlag = false;
        RPCConnection theRPCConnection = null;

        synchronized( m_mapRPCConnections )
        {
            theRPCConnection = m_mapRPCConnections.get( addrRemote );

            if ( null == theRPCConnection )
            {
                if ( null != addrRemote )
                {
                    // Only an exact RPCTCPAddress gets a connection; a null or other address type
                    // leaves theRPCConnection null, so Send returns false.
                    switch ( addrRemote.getClass().getName() )
                    {
                    case "rpcclient.RPCTCPAddress":
                            theRPCConnection = new RPCTCPConnection( this, (RPCTCPAddress)addrRemote );
                        bCreateFlag = true;
                        break;
                    default:
                        break;
                    }
                }

                if ( null == theRPCConnection )
                {
                    return false;
                }

                // Registering before connecting lets a concurrent Send for the same address find
                // and reuse this connection instead of creating a second one.
                m_mapRPCConnections.put( theRPCConnection.getRemoteAddr(), theRPCConnection );
            }
        }

        // Only the creating caller connects, and it does so outside the lock so a slow connect
        // does not block Sends to other addresses. On failure, Connect's own teardown removes the
        // map entry again.
        if ( bCreateFlag )
        {
            try
            {
                theRPCConnection.Connect();
            }
            catch( Exception e )
            {
                return false;
            }
        }

        // On the reuse path this returns false when the connection refuses or cannot queue the
        // buffer.
        return theRPCConnection.Send( baSessionBuffer );
    }

    public void RemoveConnection( RPCConnection theConnection )
    {
        synchronized( m_mapRPCConnections )
        {
            m_mapRPCConnections.remove( theConnection.getRemoteAddr() );
        }
    }

    public void OnExit()
    {
        Collection<RPCConnection> theRPCConnections;
        synchronized( m_mapRPCConnections )
        {
            // copy, since Disconnect removes the connection from the map
            theRPCConnections = new ArrayList<>( m_mapRPCConnections.values() );
        }

        for ( RPCConnection theRPCConnection : theRPCConnections )
        {
            theRPCConnection.Disconnect();
        }
    }
    
    /**
     * Every access is inside a block synchronized on this map.
     */
    private HashMap<RPCAddress, RPCConnection> m_mapRPCConnections = new HashMap<>();
}
