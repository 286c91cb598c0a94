/*
 * Carries messages over one TCP socket. Connect opens it, optionally bound to a local IP, and
 * starts a sender thread that drains a bounded queue onto the output stream and a receiver thread
 * that reassembles framed messages and passes each to RPCControlManager. Send only enqueues.
 * Teardown can start from Disconnect, a failed Connect, or either thread hitting an error or end
 * of stream. DisconnectImpl then stops the sender with a short marker buffer, closes the socket,
 * joins the threads and removes the connection from the manager.
 */
package rpcclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RPCTCPConnection extends RPCConnection
{
    public RPCTCPConnection( RPCConnectionManager theManager, RPCTCPAddress addrRemote )
    {
        super( theManager, addrRemote );
    }
    
    @Override
    public void Connect()
    {
        try
        {
            // The constructor accepts only an RPCTCPAddress, so this cast holds for the stored
            // address.
            RPCTCPAddress theTCPAddress = (RPCTCPAddress)getRemoteAddr();

            if ( null == theTCPAddress )
                throw new IllegalArgumentException( "invalid remote address" );

            m_theSocket = new Socket();

            String str_local = theTCPAddress.getLocIP();
            if(str_local != null){
              // Port 0 lets the system pick the local port; only the local interface is fixed.
              m_theSocket.bind(new InetSocketAddress(theTCPAddress.getLocIP(), 0));
            }
            
            // Blocks for up to _CONNECT_TIMEOUT. The streams are stored before the threads start,
            // so both runnables see them set.
            m_theSocket.connect( new InetSocketAddress( theTCPAddress.getIP(), theTCPAddress.getPort() ), _CONNECT_TIMEOUT );
            m_theInputStream = m_theSocket.getInputStream();
            m_theOutputStream = m_theSocket.getOutputStream();

            m_theSendThread = new Thread( new RPCTCPConnectionSender() );
            m_theRecvThread = new Thread( new RPCTCPConnectionRecver() );

            m_theSendThread.start();
            m_theRecvThread.start();
            
        }
        catch ( Exception e )
        {
            // Any failure (bind, connect, timeout) undoes partial state and drops the manager
            // entry before rethrowing unchecked; the manager's Send catches this and returns
            // false.
            DisconnectImpl();
            throw new RuntimeException( "connect fail", e  );
        }
    }

    @Override
    public void Disconnect()
    {
        // getAndSet lets only the first of Disconnect and the two threads' error paths run the
        // teardown, even under concurrent calls.
        if ( !m_bDisconnectingFlag.getAndSet( true ) )
        {
            DisconnectImpl();
        }
    }

    @Override
    public boolean Send(byte[] baSessionBuffer)
    {
        // Once teardown starts, sends are refused. offer never blocks: it returns false when 16
        // buffers are already queued.
        if ( !m_bSendDequeInputLockFlag )
        {
            return m_theSendQueue.offer( baSessionBuffer );
        }
        
        return false;
    }

    private void DisconnectImpl()
    {
        // Every teardown blocks new input. Threads other than the sender also empty the queue so
        // the stop marker fits, and let the sender exit before the socket closes. A thread cannot
        // join itself.
        m_bSendDequeInputLockFlag = true;
        // Skipped when the sender itself is tearing down from its catch block, since it is already
        // leaving its loop and cannot join itself.
        if ( null != m_theSendThread && Thread.currentThread().getId() != m_theSendThread.getId() )
        {
            // Unsent buffers are discarded so the one-byte marker fits. The sender treats any
            // buffer of 12 bytes or fewer as a stop signal.
            m_theSendQueue.clear();
            m_theSendQueue.offer( new byte[1] );

            try
            {
                // The join is bounded so teardown cannot hang on a blocked write.
                m_theSendThread.join( _THREAD_TERMINATE_WAIT_TIMEOUT );
            }
            catch ( InterruptedException e )
            {
            }
        }
        
        if ( null != m_theSocket )
        {
            try
            {
                // Closing the socket makes the receiver's blocked read fail or return end of
                // stream, which ends its loop.
                m_theSocket.close();
            }
            catch ( Exception e )
            {
            }
        }

        // The join is skipped when the receiver is the thread running this teardown.
        if ( null != m_theRecvThread && Thread.currentThread().getId() != m_theRecvThread.getId() )
        {
            try
            {
                m_theRecvThread.join( _THREAD_TERMINATE_WAIT_TIMEOUT );
            }
            catch ( InterruptedException e )
            {
            }
        }
        
        // Runs on every teardown path, so both failed connects and dropped links leave the manager
        // map, and the next Send to the address creates a fresh connection.
        getConnectionManager().RemoveConnection( this );
    }
    
    private class RPCTCPConnectionSender implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                Logger.getLogger( RPCTCPConnectionSender.class.getName() ).log( Level.FINEST, getRemoteAddr().toString() + " send thread start ..." );
                
                if ( null != m_theOutputStream )
                {
                    try
                    {
                        byte[] baSessionBuffer;
                        while ( true )
                        {
                            // If nothing is queued within _IDLE_TIMEOUT, poll returns null and the
                            // length check throws. The catch turns that into teardown, so a
                            // connection with no sends for 30 s closes.
                            baSessionBuffer = m_theSendQueue.poll( _IDLE_TIMEOUT, TimeUnit.MILLISECONDS );

                            // Any buffer of 12 bytes or fewer, such as DisconnectImpl's one-byte
                            // marker, ends the loop through the catch below.
                            if ( baSessionBuffer.length <= 12 )
                                throw new RuntimeException( "connection normal exit" );

                            m_theOutputStream.write( baSessionBuffer );
                        }                         
                    }
                    catch ( Exception e )
                    {
                        // When the stop came from Disconnect the flag is already set, so no second
                        // teardown runs.
                        if ( !m_bDisconnectingFlag.getAndSet( true ) )
                        {
                            DisconnectImpl();
                        }
                    }
                }
            }
            finally
            {
                Logger.getLogger( RPCTCPConnectionSender.class.getName() ).log( Level.FINEST, getRemoteAddr().toString() + " send thread end !!!" );
            }
        }
    }
    
    private class RPCTCPConnectionRecver implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                Logger.getLogger( RPCTCPConnectionRecver.class.getName() ).log( Level.FINEST, getRemoteAddr().toString() + " recv thread start ..." );
                
                if ( null != m_theInputStream )
                {
                    try
                    {
                        byte[] baSessionBuffer = null;
                        // Reading has two phases: fill the 12-byte header, then read the rest into
                        // a buffer sized by its length field. iRecvedBytes counts bytes of the
                        // current message across both phases and resets to 0 after each delivery.
                        byte[] baSessionHeader = new byte[12];
                        int iRecvedBytes = 0;
                        
                        while ( true )
                        {
                            if ( iRecvedBytes < baSessionHeader.length )
                            {
                                int iThisRecvedBytes = m_theInputStream.read( baSessionHeader, iRecvedBytes, baSessionHeader.length - iRecvedBytes );
                                // read returns -1 at end of stream. Reaching the end, even
                                // mid-header, ends the connection.
                                if ( iThisRecvedBytes <= 0 )
                                    throw new RuntimeException( "connection normal exit" );

                                iRecvedBytes += iThisRecvedBytes;
                                if ( baSessionHeader.length == iRecvedBytes )
                                {
                                    // A bad header means framing is lost, so the exception drops
                                    // the connection instead of trying to resynchronize.
                                    if ( !RPCControlManager.ValidateRPCHeader( baSessionHeader ) )
                                        throw new SocketException();
                                    
                                    // copyOf keeps the 12 header bytes and pads to the full
                                    // length, so each message gets its own array. Example: a
                                    // length of 20 gives a 20-byte buffer with 8 bytes left to
                                    // read. The validated minimum of 16 always leaves a body to
                                    // read.
                                    baSessionBuffer = Arrays.copyOf( baSessionHeader, RPCControlManager.ParseRPCHeaderForLength( baSessionHeader ) );
                                }
                            }
                            
                            // Also runs in the same pass right after the header completes.
                            if ( iRecvedBytes >= baSessionHeader.length )
                            {
                                int iThisRecvedBytes = m_theInputStream.read( baSessionBuffer, iRecvedBytes, baSessionBuffer.length - iRecvedBytes );
                                
                                if ( iThisRecvedBytes > 0 )
                                {
                                    iRecvedBytes += iThisRecvedBytes;
                                    if ( iRecvedBytes == baSessionBuffer.length )
                                    {
                                        // The handler runs on this thread, so a slow handler
                                        // delays reading of later messages.
                                        RPCControlManager.Instance().OnRPCResponse( baSessionBuffer );
                                        iRecvedBytes = 0;
                                    }
                                }
                                else
                                {
                                    throw new RuntimeException( "connection normal exit" );
                                }
                            }
                        }                        
                    }
                    catch ( Exception e )
                    {
                        if ( !m_bDisconnectingFlag.getAndSet( true ) )
                        {
                            DisconnectImpl();
                        }
                    }
                }
            }
            finally
            {
                Logger.getLogger( RPCTCPConnectionRecver.class.getName() ).log( Level.FINEST, getRemoteAddr().toString() + " recv thread end !!!" );
            }
        }
    }
    
    /**
     * Timeouts are in milliseconds.
     */
    private static final int _CONNECT_TIMEOUT = 30 * 1000;
    private static final int _IDLE_TIMEOUT = 30 * 1000;
    private static final int _THREAD_TERMINATE_WAIT_TIMEOUT = 3 * 1000;
    
    private static final int _SEND_QUEUE_CAPACITY = 16;

    /**
     * Package-private, and shared by Disconnect and both thread error paths so only the first of
     * them tears down.
     */
    AtomicBoolean m_bDisconnectingFlag = new AtomicBoolean();
    /**
     * Bounded so that Send returns false, instead of memory growing, when the writer falls behind.
     */
    private BlockingQueue<byte[]> m_theSendQueue = new ArrayBlockingQueue<>( _SEND_QUEUE_CAPACITY );
    /**
     * Volatile so Send on caller threads sees at once that teardown has begun.
     */
    private volatile boolean m_bSendDequeInputLockFlag;
    private Socket m_theSocket;
    private InputStream m_theInputStream;
    private OutputStream m_theOutputStream;    
    private Thread m_theSendThread;
    private Thread m_theRecvThread;
}
