/*
 * Carries authentication requests to a server over one UDP socket bound to a system-chosen local
 * port, and waits for the matching reply. sendRequest asks the RealmManager for a server and
 * passes the request to sendTo, which records the request and the server in fields.
 * receiveResponse reads those fields, so a send must come before each receive on the same
 * instance. A reply is accepted only when its sequence matches the request and its source belongs
 * to the chosen server. The outcome, either a round-trip time or a timeout, is reported back to
 * the RealmManager.
 */
package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.UdpException;
import com.rsa.ace.techservice.udpserver.AuthMessage;
import com.rsa.ace.techservice.udpserver.AuthEnvelope;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.MessageDispatcher;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.realmstat.AgentCore;
import com.rsa.authagent.authapi.realmstat.RealmManager;
import com.rsa.authagent.authapi.realmstat.AuthRealmState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UdpAuthTransport
{
  private AgentCore      config;
  private RealmManager realmTracker;
  private DatagramSocket   socket;
  private int              localPort;
  private InetSocketAddress bindAddress;
  /**
   * Destination port used for every server, taken from the realm status getInterval value.
   */
  private int              port;
  /**
   * Set by sendTo; receiveResponse matches reply sequences against it and chooses its timeout from
   * its type.
   */
  private AuthRequest      request;
  private InetAddress[]    addresses;
  private AuthPayload      response;
  private InetAddress      address;
  private AuthRealmState     server; 
  /**
   * Server of the last accepted reply; timeouts leave it unchanged.
   */
  private AuthRealmState     lastServer;

  /**
   * Binds to port 0 on the session cache's local address, so the system picks a free port. The
   * receive buffer size of 508 matches the buffer that receiveResponse allocates. Any failure
   * closes the socket if it was created and is rethrown as UdpException.
   */
  public UdpAuthTransport( AgentCore config )
    throws UdpException
  {
    try
    {
      this.config = config;
      this.port = config.getAceStatus().getRealmStatus().getInterval();
      this.realmTracker = config.getRealmManager();
      this.socket = new DatagramSocket( null );
      this.bindAddress = 
        new InetSocketAddress( config.getSessionCache().getLocalAddress(), 0 );
      this.socket.bind( bindAddress );
      this.socket.setReceiveBufferSize( 508 );
      this.localPort = socket.getLocalPort();
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) + 
                               this.socket.getLocalAddress().toString() +
                               AuthSessionFactory.xorDecode( "" ) +
                               this.socket.getLocalPort() );
    }
    catch( Exception ex )
    {
      // socket is still null when the DatagramSocket constructor itself failed.
      if ( this.socket != null )
        this.socket.close();
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.getMessage() );
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
    }
  }

  /**
   * Needs a resolved server with a peer address; otherwise it throws before anything is sent.
   */
  public void sendRequest( AuthRequest request )
    throws UdpException
  {
    if ( request == null )
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) );
    
    server = realmTracker.resolve( request, this );
    
    if ( server == null || server.getPeerAddress() == null )
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) );

    sendTo( request, server, server.getPeerAddress() );
  }

  public void sendTo( AuthRequest request,
                      AuthRealmState server,
                      InetAddress address )
    throws UdpException
  {
    if ( request == null )
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) );

    this.request   = request;
    this.server = server;

    // The address comes from the caller, while the port is the same configured port for every
    // server.
    DatagramPacket packet = request.getPacket().getPacket();
    packet.setAddress( address );
    packet.setPort( port );
    
    try
    {
      AgentDebugger.traceFlow( AgentDebugger.formatHex( packet.getData(),
              AuthSessionFactory.xorDecode( "" ) + packet.getLength() +
              AuthSessionFactory.xorDecode( "" ) + packet.getAddress().getHostAddress() + AuthSessionFactory.xorDecode( "" ) ) );

      socket.send( packet );
    }
    catch( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.getMessage() );
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
    }
  }

  public AuthPayload receiveResponse()
    throws UdpException
  {
    long timeout = 1000;
    long sendTime = 0;
    byte[] bytes = new byte[508];
    DatagramPacket packet = new DatagramPacket( bytes, bytes.length );
   
    try
    {
      long socketTimeout;
      // An AuthMessage request waits 200 ms plus 100 ms per server retry count, for example 500 ms
      // for a count of 3, or 1000 ms when the count is 0. Other requests wait the realm timeout in
      // seconds times 1000.
      if ( request instanceof AuthMessage)
      {
        if ( server.getRetryCount() > 0 )
          socketTimeout = 200 + 100 * server.getRetryCount();
        else
          socketTimeout = 1000;
      }
      else
        socketTimeout = this.config.getAceStatus().getRealmStatus().getTimeout() * 1000;
    
      // The timeout applies to each receive call, so every discarded packet restarts the wait.
      socket.setSoTimeout( (int)socketTimeout );
              
      // Keep reading until a reply with the request's sequence arrives from the selected server
      do
      {
        // Reset before each receive, so the time reported to onResponse runs from the start of the
        // receive that got the accepted reply.
        sendTime = System.currentTimeMillis();
        socket.receive( packet );
        
        AgentDebugger.traceFlow( AgentDebugger.formatHex( packet.getData(),
                                   AuthSessionFactory.xorDecode( "" ) + packet.getLength() +
                                   AuthSessionFactory.xorDecode( "" ) + packet.getAddress().getHostAddress() + AuthSessionFactory.xorDecode( "" ) ) );

        AuthEnvelope envelope = new AuthEnvelope( packet.getData(),
                               packet.getLength(),
                               packet.getAddress(),
                               packet.getPort() );
        response = new MessageDispatcher().createHandler( envelope, this.request );
        
        if ( response.getHeader().getSequence() != request.getHeader().getSequence() )
          AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) );
        
        if ( !server.containsAddress( response.getPacket().getAddress() ))
          AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + 
                               response.getPacket().getAddress().toString() +
                               AuthSessionFactory.xorDecode( "" ) + server +
                               AuthSessionFactory.xorDecode( "" ) );
      }
      while( response.getHeader().getSequence() != request.getHeader().getSequence() ||
               !server.containsAddress( response.getPacket().getAddress() ) );

      // Only an accepted reply reports its elapsed time and updates lastServer.
      realmTracker.onResponse( response,
                                   server,
                                   System.currentTimeMillis() - sendTime );
      lastServer = server;
    }
    catch( SocketTimeoutException ex )
    {
      // Only a timeout is reported as a server failure; other errors are rethrown without
      // notifying the RealmManager.
      realmTracker.onFailure( false, server );
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex. toString() );
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
    }
    catch( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.getMessage() );
      throw new UdpException( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
    }
    return response;
  }

  /**
   * Safe to call more than once, because each step checks the socket state first.
   */
  public void close()
  {
    if ( socket.isConnected() )
      socket.disconnect();
    
    if ( !socket.isClosed() )
      socket.close();
  }

  public AgentCore getConfig()
  {
    return config;
  }
  
  public AuthRealmState getLastServer()
  {
    return lastServer;
  }
}
