package com.zoho.me.tools.prevalent.trial;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with the proxy user and password it is built with; other
 * requests get no credentials.
 */
public class ProxyAuthenticator extends Authenticator {

	private final String userName;
	private final String password;

	public ProxyAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(userName, password == null ? new char[0] : password.toCharArray());
	}
}
