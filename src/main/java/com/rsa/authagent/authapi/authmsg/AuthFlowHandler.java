/*
 * Drives one agent's authentication exchange over a UdpAuthTransport. Each public entry point
 * builds a request object, hands it to processResponse, and returns a reduced result code.
 * processResponse sends the request through sendWithRetries, which retries up to the realm's retry
 * count and copies any message or challenge out of the reply, and then maps the server status
 * through handleResult. The last request, the last response and the useExtendedForm flag are
 * shared state. submitNextCode and submitNewPin build their follow-up from that state, so they
 * depend on an earlier authenticate call on the same instance. A status 26 switches the instance
 * to the extended request types, and only a failed resend switches it back.
 */
package com.rsa.authagent.authapi.authmsg;

import com.rsa.ace.techservice.udpserver.TokenInfoPacket;
import com.rsa.ace.techservice.udpserver.AgentSession;
import com.rsa.ace.techservice.udpserver.UdpException;
import com.rsa.ace.techservice.udpserver.AuthMessage;
import com.rsa.ace.techservice.udpserver.AuthRequest;
import com.rsa.ace.techservice.udpserver.AuthException;
import com.rsa.ace.techservice.udpserver.AuthPayload;
import com.rsa.ace.techservice.udpserver.NamedUdpMessage;
import com.rsa.ace.techservice.udpserver.TokenRequest;
import com.rsa.ace.techservice.udpserver.TokenResponse;
import com.rsa.ace.techservice.udpserver.SessionInfo;
import com.rsa.ace.techservice.udpserver.KeyedRequest;
import com.rsa.ace.techservice.udpserver.AddressedRequest;
import com.rsa.ace.techservice.udpserver.AddressedSession;
import com.rsa.ace.techservice.udpserver.SecureRequest;
import com.rsa.ace.techservice.udpserver.AuthHeaderPacket;
import com.rsa.ace.techservice.udpserver.ChallengePacket;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.logger.AgentDebugger;
import com.rsa.authagent.authapi.logger.AgentLogger;

import java.net.InetAddress;

public class AuthFlowHandler
{
  /**
   * Supplies the configuration and session cache for every request, and carries every send and
   * receive.
   */
  private UdpAuthTransport     transport;

  private String               username = null;
  private String               passcode = null;
  private String               nextCode = null;
  private String               newPin = null;
  /**
   * Text copied from a status 0 or 25 reply; it is not cleared between exchanges, so getMessage
   * can return text from an earlier one.
   */
  private String               message = null;
  private InetAddress          address = null;

  /**
   * Last first-step request; submitNextCode and submitNewPin cast it back to KeyedRequest or
   * AgentSession according to useExtendedForm, so it must have been built under the current flag
   * value.
   */
  private AuthRequest          request = null;
  private AuthRequest          nextRequest = null;

  /**
   * Reply from the most recent successful exchange; it stays in place when later attempts all
   * fail, and follow-up requests are built from it.
   */
  private AuthPayload          response = null;
  private AuthPayload          lastResponse = null;

  /**
   * Chooses between the two request families; set true when a server answers 26 and set back to
   * false only when the resend fails.
   */
  private boolean              useExtendedForm = false;
  private SessionInfo              challenge;
  /**
   * Protocol byte of the request being sent; processResponse reads it to choose which authenticate
   * variant to resend on status 26.
   */
  private byte                 requestProtocol = 0;

  public AuthFlowHandler( UdpAuthTransport transport )
  {
    this.transport = transport;
  }

  public void begin()
    throws AuthAgentException
  {
    int responseCode;

    username = AuthSessionFactory.xorDecode( "" );

    try
    {
      // Only this entry point throws on result 1; the others return the code to the caller.
      request = new AuthMessage( transport.getConfig().getSessionCache() );
      responseCode = processResponse( request );
      
      if ( responseCode == 1 )
        throw new AuthAgentException( AuthSessionFactory.xorDecode( "" ) );
    }
    catch( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
      throw new AuthAgentException( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
    }
  }

  /**
   * Returns the handleResult code: 0 for accept, 1 for failure, or a passed-through 2, 4, 5, 6 or
   * 7. Any exception is traced and rethrown as AuthAgentException carrying the same text.
   */
  public int authenticate( String username,
                           String tokencode )
    throws AuthAgentException
  {
    int responseCode;

    // Kept so processResponse can resend the same credentials in the extended form on status 26.
    this.username = username;
    this.passcode = tokencode;

    try
    {
      if ( useExtendedForm )
        request = new KeyedRequest( username,
                                            AuthSessionFactory.xorDecode( "" ),
                                            tokencode,
                                            transport.getConfig().getSessionCache() );
      else
        request = new AgentSession( username,
                                               AuthSessionFactory.xorDecode( "" ),
                                               tokencode,
                                               transport.getConfig().getSessionCache() );
      
      responseCode = processResponse( request );

      return responseCode;
    }
    catch( Exception ex )
    {
      String traceMessage = AuthSessionFactory.xorDecode( "" ) + ex.toString();
      
      AgentDebugger.trace( traceMessage);
      throw new AuthAgentException( traceMessage );
    }
  }

  /**
   * Like authenticate, but also sends agentAddress and stores it so the status 26 resend can reuse
   * it; the thrown exception carries only the original exception text.
   */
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
      if ( useExtendedForm )
        request = new AddressedRequest( username,
                                            AuthSessionFactory.xorDecode( "" ),
                                            tokencode,
                                            agentAddress,
                                            transport.getConfig().getSessionCache() );
      else      
        request = new AddressedSession( username,
                                            AuthSessionFactory.xorDecode( "" ),
                                            tokencode,
                                            agentAddress,
                                            transport.getConfig().getSessionCache() );
      
      responseCode = processResponse( request );

      return responseCode;
    }
    catch ( Exception ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  /**
   * Sends a request for the user alone; only AuthException is wrapped, and other exceptions
   * propagate unchanged.
   */
  public int lock( String username )
    throws AuthAgentException
  {
    int responseCode;

    this.username = username;
    try
    {
      request = new SecureRequest( username, transport.getConfig().getSessionCache() );
      responseCode = processResponse( request );

      return responseCode;
    }
    catch ( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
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
      // The casts require request to be of the type matching the current flag; otherwise the
      // resulting ClassCastException is not caught by the AuthException handler and reaches the
      // caller.
      if ( useExtendedForm )
        nextRequest = new AuthHeaderPacket( nextcode, 
                (KeyedRequest)request, response );
      else      
        nextRequest = new ChallengePacket( nextcode, 
                                                       (AgentSession)request, 
                                                       response );
      
      responseCode = processResponse( nextRequest );

      return responseCode;
    }
    catch( AuthException ex )
    {
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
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
      // Same preconditions as submitNextCode: the follow-up is built from the stored first request
      // and the last response.
      if ( useExtendedForm )
        nextRequest = new TokenRequest( pin,
                                                         (KeyedRequest)request,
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
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
      throw new AuthAgentException( ex.toString() );
    }
  }

  private int processResponse( AuthRequest request )
  {
    int responseCode = 1;

    // Recorded before sending because the status 26 branch needs it after the reply arrives.
    requestProtocol = request.getHeader().getProtocol();
    
    responseCode = sendWithRetries( request );

    // Result 26: resend the original authentication using the alternate request types
    if ( responseCode == 26 )
    {
      try {
        // The resend goes back through authenticate or authenticateAt, which rebuilds request in
        // the extended form and calls processResponse again, so the value that comes back has
        // already been mapped by handleResult. If the protocol is neither 92 nor 93, the code
        // stays 26 and handleResult later maps it to 1.
        if ( requestProtocol == 92 )
        {
          useExtendedForm = true;
          responseCode = authenticate( username, passcode );
        }
        else if ( requestProtocol == 
                93 )
        {
          useExtendedForm = true;
          responseCode = authenticateAt( username, passcode, address );
        }
        
        // 1 is the mapped failure code, so a failed resend returns the instance to the plain
        // request types.
        if ( responseCode == 1 )
          useExtendedForm = false;
      }
      catch ( Exception ex )
      {
        AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
        responseCode = 1;
      }
    }
    AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) + responseCode );    
    // Reapplying handleResult to an already-mapped resend code leaves it unchanged: 0, 2, 4, 5, 6
    // and 7 pass through, and 1 falls to the default. For example, a resend that returns 5 still
    // yields 5.
    return handleResult( responseCode );
  }

  /**
   * Makes up to retryLimit attempts, each a send followed by one receive. A send failure is logged
   * and skips to the next attempt, while a receive failure is traced and the loop sends again. The
   * first reply ends the loop with its status. With a limit of 0, or with every attempt failing,
   * the result stays 1. For example, with a limit of 3 where the first receive times out and the
   * second succeeds, two sends are made and the status comes from the second reply.
   */
  private int sendWithRetries( AuthRequest request )
  {
    int responseCode = 1;
    int retryLimit = transport.getConfig().getAceStatus().getRealmStatus().getRetries();
    String trace;

    for ( int i = 0; i < retryLimit; i++ )
    {
      try
      {
        transport.sendRequest( request );
      }
      catch ( UdpException ex )
      {
        trace = AuthSessionFactory.xorDecode( "" ) + ex.toString();
        AgentDebugger.trace( trace );
        AgentLogger.error( trace );
        continue;
      }
      try
      {
        response = transport.receiveResponse();
        responseCode = response.getStatus();

        break;
      }
      catch ( UdpException ex )
      {
        AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + ex.toString() );
      }
    }

    // Copy out the data carried by the response types that have it
    switch ( responseCode )
    {
    case 5:
      challenge = ((TokenInfoPacket)response).getSessionInfo();
      break;
    case 0:
      message = ((NamedUdpMessage)response).getShell();
      break;
    case 25:
      message = ((NamedUdpMessage)response).getShell();
      break;
    }
    return responseCode;
  }

  /**
   * Reduces server statuses to the caller's codes. 10, 27, 0 and 25 become 0; 2, 4, 5, 6 and 7
   * pass through unchanged; every other status, including 1 and an unhandled 26, becomes 1. Codes
   * 4 and 7, and the default case, also write a warning naming the user to the agent log.
   */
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
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) );
      returnCode = 2;
      break;

    case 0:
      returnCode = 0;
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) +  username +
                               AuthSessionFactory.xorDecode( "" ) );
      break;

    case 25:
      returnCode = 0;
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) +  username +
                               AuthSessionFactory.xorDecode( "" ) );
      break;

    case 7:
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) );
      AgentLogger.warn( AuthSessionFactory.xorDecode( "" ) + username +
                        AuthSessionFactory.xorDecode( "" ) );
      returnCode = 7;
      break;

    case 4:
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) );
      AgentLogger.warn( AuthSessionFactory.xorDecode( "" ) + username +
                        AuthSessionFactory.xorDecode( "" ) );
      returnCode = 4;
      break;

    case 5:
      returnCode = 5;
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) );
      break;

    case 6:
      returnCode = 6;
      AgentDebugger.traceFlow( AuthSessionFactory.xorDecode( "" ) );
      break;

    default:
      AgentDebugger.trace( AuthSessionFactory.xorDecode( "" ) + username +
                           AuthSessionFactory.xorDecode( "" ) );
      AgentLogger.warn( AuthSessionFactory.xorDecode( "" ) + username +
                        AuthSessionFactory.xorDecode( "" ) );
      returnCode = 1;
    }
    return returnCode;
  }

  public String getMessage()
  {
    return message;
  }

  /**
   * Returns the challenge from the most recent status 5 reply, or null if none has arrived on this
   * instance.
   */
  public SessionInfo getChallenge()
  {
    return challenge;
  }
}
