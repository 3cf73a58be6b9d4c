package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.UdpTransportException;
import com.rsa.ace.techservice.udpserver.ProbeRequest;
import com.rsa.ace.techservice.udpserver.AuthEnvelope;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.ResponseParser;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.realmstat.RealmConfig;
import com.rsa.authagent.authapi.realmstat.RealmStatusTracker;
import com.rsa.authagent.authapi.realmstat.AuthRealmState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UdpAuthTransport
{
  private RealmConfig      config;
  private RealmStatusTracker realmTracker;
  private DatagramSocket   socket;
  private int              localPort;
  private InetSocketAddress bindAddress;
  private int              port;
  private AuthRequest      request;
  private InetAddress[]    addresses;
  private AuthPayload      response;
  private InetAddress      address;
  private AuthRealmState     server; 
  private AuthRealmState     lastServer;

  public UdpAuthTransport( RealmConfig config )
    throws UdpTransportException
  {
    try
    {
      this.config = config;
      this.port = config.getSettings().getServerSettings().getServerPort();
      this.realmTracker = config.getStatusTracker();
      this.socket = new DatagramSocket( null );
      this.bindAddress = 
        new InetSocketAddress( config.getAgentHost().getBindAddress(), 0 );
      this.socket.bind( bindAddress );
      this.socket.setReceiveBufferSize( 508 );
      this.localPort = socket.getLocalPort();
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) + 
                               this.socket.getLocalAddress().toString() +
                               AuthSessionFactory.A_B_C_D( "" ) +
                               this.socket.getLocalPort() );
    }
    catch( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.getMessage() );
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
    }
  }

  public void sendRequest( AuthRequest request )
    throws UdpTransportException
  {
    if ( request == null )
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) );
    
    server = realmTracker.selectServer( request, this );
    
    if ( server == null || server.getPeerAddress() == null )
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) );

    sendTo( request, server, server.getPeerAddress() );
  }

  public void sendTo( AuthRequest request,
                      AuthRealmState server,
                      InetAddress address )
    throws UdpTransportException
  {
    if ( request == null )
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) );

    this.request   = request;
    this.server = server;

    DatagramPacket packet = request.getBody().toPacket();
    packet.setAddress( address );
    packet.setPort( port );
    
    try
    {
      AgentDebugger.traceFlow( AgentDebugger.formatHex( packet.getData(),
              AuthSessionFactory.A_B_C_D( "" ) + packet.getLength() +
              AuthSessionFactory.A_B_C_D( "" ) + packet.getAddress().getHostAddress() + AuthSessionFactory.A_B_C_D( "" ) ) );

      socket.send( packet );
    }
    catch( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.getMessage() );
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
    }
  }

  public AuthPayload receiveResponse()
    throws UdpTransportException
  {
    long timeout = 1000;
    long sendTime = 0;
    byte[] bytes = new byte[508];
    DatagramPacket packet = new DatagramPacket( bytes, bytes.length );
   
    try
    {
      long socketTimeout;
      if ( request instanceof ProbeRequest)
      {
        if ( server.getRetryCount() > 0 )
          socketTimeout = 200 + 100 * server.getRetryCount();
        else
          socketTimeout = 1000;
      }
      else
        socketTimeout = this.config.getSettings().getServerSettings().getTimeoutSeconds() * 1000;
    
      socket.setSoTimeout( (int)socketTimeout );
              
      // Keep reading until a reply with the request's sequence arrives from the selected server
      do
      {
        sendTime = System.currentTimeMillis();
        socket.receive( packet );
        
        AgentDebugger.traceFlow( AgentDebugger.formatHex( packet.getData(),
                                   AuthSessionFactory.A_B_C_D( "" ) + packet.getLength() +
                                   AuthSessionFactory.A_B_C_D( "" ) + packet.getAddress().getHostAddress() + AuthSessionFactory.A_B_C_D( "" ) ) );

        AuthEnvelope envelope = new AuthEnvelope( packet.getData(),
                               packet.getLength(),
                               packet.getAddress(),
                               packet.getPort() );
        response = new ResponseParser().parse( envelope, this.request );
        
        if ( response.getHeader().getSequence() != request.getHeader().getSequence() )
          AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) );
        
        if ( !server.matchesAddress( response.getSource().getAddress() ))
          AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + 
                               response.getSource().getAddress().toString() +
                               AuthSessionFactory.A_B_C_D( "" ) + server +
                               AuthSessionFactory.A_B_C_D( "" ) );
      }
      while( response.getHeader().getSequence() != request.getHeader().getSequence() ||
               !server.matchesAddress( response.getSource().getAddress() ) );

      realmTracker.recordResponse( response,
                                   server,
                                   System.currentTimeMillis() - sendTime );
      lastServer = server;
    }
    catch( SocketTimeoutException ex )
    {
      realmTracker.recordAvailability( false, server );
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex. toString() );
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
    }
    catch( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.getMessage() );
      throw new UdpTransportException( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
    }
    return response;
  }

  public void close()
  {
    if ( socket.isConnected() )
      socket.disconnect();
    
    if ( !socket.isClosed() )
      socket.close();
  }

  public RealmConfig getConfig()
  {
    return config;
  }
  
  public AuthRealmState getLastServer()
  {
    return lastServer;
  }
}
