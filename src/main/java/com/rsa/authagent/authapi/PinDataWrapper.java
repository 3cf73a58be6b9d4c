package com.rsa.authagent.authapi;

import com.rsa.ace.techservice.udpserver.SessionInfo;

/**
 *
 * PinDataWrapper class wraps all the Pin Policy information in one place
 * and exposes it through the API specific interface.
 *
 */


public class PinDataWrapper implements PinData {

	private SessionInfo pinPolicy;

	/**
	 *
	 * constructor that initializes SessionInfo api object.
	 *
	 * @param pinPolicy : takes SessionInfo object.
	 */
	public PinDataWrapper(SessionInfo pinPolicy) {
		this.pinPolicy = pinPolicy;

	}

	/**
	 * Returns the maximum length of a PIN set during a user - selectable or system-generated pinning operation.
	 *
	 * @return : returns int.
	 */
	public int getMaxPinLength() {
		return pinPolicy.getMinor();
	}


	/**
	 * Returns the minimum length of a PIN set during a user-selectable or system-generated pinning operation.
	 *
	 * @return : returns int.
	 */
	public int getMinPinLength() {
		return pinPolicy.getMajor();
	}

	/**
	 Returns a system-generated PIN for this session. The agent application should use this PIN in the call
	 to <code>finish(String passcode)</code> if the return from <code>finish(String passcode)</code> was
	 <code>FINISH_SYSTEM_TOKENCODE_PROMPT</code>.
	 *
	 * @return : returns the system generated pin, trimmed.
	 */
	public String getSystemPin() {
		byte[] pin = pinPolicy.getSalt();
		if (pin == null) {
			return AuthSessionFactory.xorDecode("");
		} else {
			return new String(pin).trim();
		}
	}


	/**
	 Checks if alphanumeric characters are allowed in the PIN during a user-selectable or system-generated
	 pinning operation.
	 *
	 *@return : returns true or false.
	 */
	public boolean isAlphanumeric() {
		return pinPolicy.isEnabled();
	}


	/**
	 Returns an integer indicating which of the following types of PIN are allowed for a user-selectable
	 pinning operation: user-selected PIN or user-suggested PIN.
	 *
	 *@return : returns an integer.
	 */
	public int getUserSelectable() {
		return pinPolicy.getPatch();
	}
}
