package com.rsa.authagent.authapi;

import com.rsa.authagent.authapi.realmstat.AuthRealmState;

import java.net.InetAddress;

/**
 * 
 * <p>The implementation of the {@link ServerInfo} interface backed by
 * the state of one server of the realm.
 * 
 * @see ServerInfo
 */
public class ServerInfoImpl implements ServerInfo {

	private AuthRealmState realm = null;

	/**
	 * Creates a ServerInfo for the given server state.
	 * @param rlm the state of the server; must not be null.
	 */
	public ServerInfoImpl (AuthRealmState rlm) {
		if (rlm == null)
			throw new NullPointerException(AuthSessionFactory.xorDecode(""));
		realm = rlm;
	}

	/**
	 * Returns the processed request count of the server.
	 */
	public int getProcessedRequest () {
		return realm.getSampleIndex();
	}

	/**
	 * Returns the active IP Address of the Server, or null if there is none.
	 */
	public InetAddress getActiveAddr () {
		return realm.getPeerAddress ();
	}

	/**
	 * Returns the IP Address of the Server.
	 */
	public InetAddress getAddr () {
		return realm.getAddress();
	}

	/**
	 * Returns the alias addresses of the Server; entries may be null.
	 */
	public InetAddress[] getAliases () {
		return realm.getAddresses();
	}

	/**
	 * Returns the alias options of the Server.
	 */
	public int getAliasOptions () {
		return realm.getState();
	}

	/*
	 * Concatenates the set flags; used by toString.
	 */
	private String buildFlags () {
		String value = AuthSessionFactory.xorDecode("");

		if (isSuspended())
			value += AuthSessionFactory.xorDecode("");

		if (isEmergency()) 
			value += AuthSessionFactory.xorDecode("");

		if (isSelectable()) 
			value += AuthSessionFactory.xorDecode("");

		if (isPrimary())
			value += AuthSessionFactory.xorDecode("");

		if (isAddressVerified())
			value += AuthSessionFactory.xorDecode("");

		return value;
	}

	/**
	 * Returns the host name of the Server address.
	 * @return the host name.
	 */
	public String getHostName() {
		return realm.getAddress().getHostName();
	}

	/**
	 * Returns a human-readable description of the Server: name, 
	 * addresses, aliases, alias options and flags.
	 */
	public String toString() {
		String newline = System.getProperty(AuthSessionFactory.xorDecode(""), AuthSessionFactory.xorDecode(""));
		
		StringBuffer buf = new StringBuffer(AuthSessionFactory.xorDecode(""));

		buf.append(AuthSessionFactory.xorDecode("") + getHostName() + newline);

		InetAddress addr = getAddr();
		buf.append(AuthSessionFactory.xorDecode("") + 
		           addr.getHostAddress() + newline);				  

		InetAddress active = getActiveAddr();
		if ( active != null )
			buf.append(AuthSessionFactory.xorDecode("") + 
				active.getHostAddress() + newline);
		else 
			buf.append(AuthSessionFactory.xorDecode("") + newline);

		InetAddress[] aliases = getAliases();
		for (int i = 0; i < aliases.length; i++) { 
			if ( aliases[i] != null ) { 
				buf.append(AuthSessionFactory.xorDecode("") + (i+1) +
						   AuthSessionFactory.xorDecode("") + aliases[i].getHostAddress());
		}
			else 
				buf.append(AuthSessionFactory.xorDecode("") + (i+1) + 
					AuthSessionFactory.xorDecode("") + 
					AuthSessionFactory.xorDecode(""));
		}

		buf.append(newline);
		buf.append(AuthSessionFactory.xorDecode("") + getAliasOptions() + newline);
		buf.append(AuthSessionFactory.xorDecode("") + buildFlags() + newline);

		return buf.toString();
	}


	/**
	 * Returns true if the address of the Server is verified.
	 */
	public boolean isAddressVerified() {
		return realm.hasFlags2 ((byte) 0x01);
	}

	
	/**
	 * Returns true if the Server is the primary one.
	 */
	public boolean isPrimary() {
		return realm.hasFlags2 ((byte) 0x04);
	}
	
	
	/**
	 * Returns true if the Server is an emergency server: flag 0x40 is not
	 * set and the source type is 1.
	 */
	public boolean isEmergency () {
		return (!realm.hasFlags ((byte) 0x40) && realm.getSourceType() == 1);
	}


	/**
	 * Returns true if the Server is selectable: flag 0x40 is not set and
	 * the source type is greater than 1.
	 */
	public boolean isSelectable () {
		return (!realm.hasFlags ((byte) 0x40) && realm.getSourceType() > 1);
	}


	/**
	 * Returns true if the Server is suspended.
	 */
	public boolean isSuspended () {
		return realm.hasFlags ((byte) 0x10);
	}

}
