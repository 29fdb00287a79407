/*
 * Apache SSLSocketFactory subclass whose sockets come from its own TLS context, built with the
 * platform's default trust managers. The truststore given to the constructor reaches only the base
 * class.
 */
package com.zalberel.policeradiolib.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Creates sockets that validate certificates against the platform's default trust store
 */
public class TrustAllSocketFactory
		extends SSLSocketFactory {

	/**
	 * Field initializers run after super(truststore) and before the constructor body, so the
	 * context exists when it is initialized; its checked exception is declared by the constructor.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException,
			KeyManagementException,
			KeyStoreException,
			UnrecoverableKeyException {
		super(truststore);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the system's default trust store.
		tmf.init((KeyStore) null);
		TrustManager[] trustManagers = tmf.getTrustManagers();

		// No key managers are given, so no client certificate is offered.
		sslContext.init(null, trustManagers, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// A socket layered over a tunnel is checked against the host name, as the base class does.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// verify throws on a name mismatch, so the socket is returned only when the host name
		// matches.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
	
}
