package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.AcceptedMessageResponse;
import com.rsa.ace.techservice.udpserver.ChallengeResponse;
import com.rsa.ace.techservice.udpserver.AgentSession;
import com.rsa.ace.techservice.udpserver.UdpTransportException;
import com.rsa.ace.techservice.udpserver.ProbeRequest;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.NamedUdpMessage;
import com.rsa.ace.techservice.udpserver.TokenRequest;
import com.rsa.ace.techservice.udpserver.TokenResponse;
import com.rsa.ace.techservice.udpserver.SessionInfo;
import com.rsa.ace.techservice.udpserver.ExtendedAgentSession;
import com.rsa.ace.techservice.udpserver.ExtendedAddressedSession;
import com.rsa.ace.techservice.udpserver.AddressedSession;
import com.rsa.ace.techservice.udpserver.UsernameRequest;
import com.rsa.ace.techservice.udpserver.ExtendedNextCodeRequest;
import com.rsa.ace.techservice.udpserver.NextCodeRequest;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;

import java.net.InetAddress;

public class AuthFlowHandler
{
  private UdpAuthTransport     transport;

  private String               username = null;
  private String               passcode = null;
  private String               nextCode = null;
  private String               newPin = null;
  private String               message = null;
  private InetAddress          address = null;

  private AuthRequest          request = null;
  private AuthRequest          nextRequest = null;

  private AuthPayload          response = null;
  private AuthPayload          lastResponse = null;

  private boolean              useNewPinMode = false;
  private SessionInfo              challenge;
  private byte                 challengeCode = 0;

  public AuthFlowHandler( UdpAuthTransport transport )
  {
    this.transport = transport;
  }

  public void begin()
    throws AuthAgentException
  {
    int responseCode;

    username = AuthSessionFactory.A_B_C_D( "" );

    try
    {
      request = new ProbeRequest( transport.getConfig().getAgentHost() );
      responseCode = processResponse( request );
      
      if ( responseCode == 1 )
        throw new AuthAgentException( AuthSessionFactory.A_B_C_D( "" ) );
    }
    catch( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      throw new AuthAgentException( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
    }
  }

  public int authenticate( String username,
                           String tokencode )
    throws AuthAgentException
  {
    int responseCode;

    this.username = username;
    this.passcode = tokencode;

    try
    {
      if ( useNewPinMode )
        request = new ExtendedAgentSession( username,
                                            AuthSessionFactory.A_B_C_D( "" ),
                                            tokencode,
                                            transport.getConfig().getAgentHost() );
      else
        request = new AgentSession( username,
                                               AuthSessionFactory.A_B_C_D( "" ),
                                               tokencode,
                                               transport.getConfig().getAgentHost() );
      
      responseCode = processResponse( request );

      return responseCode;
    }
    catch( Exception ex )
    {
      String traceMessage = AuthSessionFactory.A_B_C_D( "" ) + ex.toString();
      
      AgentDebugger.trace( traceMessage);
      throw new AuthAgentException( traceMessage );
    }
  }

  public int authenticateAt( String username,
                             String tokencode,
                             InetAddress agentAddress )
    throws AuthAgentException
  {
    int responseCode;

    this.username = username;
    this.passcode = tokencode;
    this.address = agentAddress;

    try
    {
      if ( useNewPinMode )
        request = new ExtendedAddressedSession( username,
                                            AuthSessionFactory.A_B_C_D( "" ),
                                            tokencode,
                                            agentAddress,
                                            transport.getConfig().getAgentHost() );
      else      
        request = new AddressedSession( username,
                                            AuthSessionFactory.A_B_C_D( "" ),
                                            tokencode,
                                            agentAddress,
                                            transport.getConfig().getAgentHost() );
      
      responseCode = processResponse( request );

      return responseCode;
    }
    catch ( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  public int authenticateWithPin( String username )
    throws AuthAgentException
  {
    int responseCode;

    this.username = username;
    try
    {
      request = new UsernameRequest( username, transport.getConfig().getAgentHost() );
      responseCode = processResponse( request );

      return responseCode;
    }
    catch ( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  public int submitNextCode( String nextcode )
    throws AuthAgentException
  {
    int responseCode;

    this.nextCode = nextcode;
    
    try
    {
      if ( useNewPinMode )
        nextRequest = new ExtendedNextCodeRequest( nextcode, 
                (ExtendedAgentSession)request, response );
      else      
        nextRequest = new NextCodeRequest( nextcode, 
                                                       (AgentSession)request, 
                                                       response );
      
      responseCode = processResponse( nextRequest );

      return responseCode;
    }
    catch( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  public int submitNewPin( String pin )
    throws AuthAgentException
  {
    int responseCode;

    this.newPin = pin;

    try
    {
      if ( useNewPinMode )
        nextRequest = new TokenRequest( pin,
                                                         (ExtendedAgentSession)request,
                                                         response );
      else
        nextRequest = new TokenResponse( pin,
                                                          (AgentSession)request,
                                                          response );

      responseCode = processResponse( nextRequest );

      return responseCode;
    }
    catch( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  private int processResponse( AuthRequest request )
  {
    int responseCode = 1;

    challengeCode = request.getHeader().getType();
    
    responseCode = sendWithRetries( request );

    // Result 26: resend the original authentication using the alternate request types
    if ( responseCode == 26 )
    {
      try {
        if ( challengeCode == 92 )
        {
          useNewPinMode = true;
          responseCode = authenticate( username, passcode );
        }
        else if ( challengeCode == 
                93 )
        {
          useNewPinMode = true;
          responseCode = authenticateAt( username, passcode, address );
        }
        
        if ( responseCode == 1 )
          useNewPinMode = false;
      }
      catch ( Exception ex )
      {
        AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
        responseCode = 1;
      }
    }
    AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) + responseCode );    
    return handleResult( responseCode );
  }

  private int sendWithRetries( AuthRequest request )
  {
    int responseCode = 1;
    int retryLimit = transport.getConfig().getSettings().getServerSettings().getMaxRetries();
    String trace;

    for ( int i = 0; i < retryLimit; i++ )
    {
      try
      {
        transport.sendRequest( request );
      }
      catch ( UdpTransportException ex )
      {
        trace = AuthSessionFactory.A_B_C_D( "" ) + ex.toString();
        AgentDebugger.trace( trace );
        AgentLogger.error( trace );
        continue;
      }
      try
      {
        response = transport.receiveResponse();
        responseCode = response.getResultCode();

        break;
      }
      catch ( UdpTransportException ex )
      {
        AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + ex.toString() );
      }
    }

    // Copy out the data carried by the response types that have it
    switch ( responseCode )
    {
    case 5:
      challenge = ((ChallengeResponse)response).clearCipher();
      break;
    case 0:
      message = ((NamedUdpMessage)response).clearCipher();
      break;
    case 25:
      message = ((AcceptedMessageResponse)response).clearCipher();
      break;
    }
    return responseCode;
  }

  private int handleResult( int responseCode )
  {
    int returnCode;
    switch ( responseCode )
    {
    case 10:
      returnCode = 0;
      break;

    case 27:
      returnCode = 0;
      break;

    case 2:
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) );
      returnCode = 2;
      break;

    case 0:
      returnCode = 0;
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) +  username +
                               AuthSessionFactory.A_B_C_D( "" ) );
      break;

    case 25:
      returnCode = 0;
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) +  username +
                               AuthSessionFactory.A_B_C_D( "" ) );
      break;

    case 7:
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) );
      AgentLogger.warn( AuthSessionFactory.A_B_C_D( "" ) + username +
                        AuthSessionFactory.A_B_C_D( "" ) );
      returnCode = 7;
      break;

    case 4:
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) );
      AgentLogger.warn( AuthSessionFactory.A_B_C_D( "" ) + username +
                        AuthSessionFactory.A_B_C_D( "" ) );
      returnCode = 4;
      break;

    case 5:
      returnCode = 5;
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) );
      break;

    case 6:
      returnCode = 6;
      AgentDebugger.traceFlow( AuthSessionFactory.A_B_C_D( "" ) );
      break;

    default:
      AgentDebugger.trace( AuthSessionFactory.A_B_C_D( "" ) + username +
                           AuthSessionFactory.A_B_C_D( "" ) );
      AgentLogger.warn( AuthSessionFactory.A_B_C_D( "" ) + username +
                        AuthSessionFactory.A_B_C_D( "" ) );
      returnCode = 1;
    }
    return returnCode;
  }

  public String getMessage()
  {
    return message;
  }

  public SessionInfo getChallenge()
  {
    return challenge;
  }
}
