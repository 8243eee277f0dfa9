/*
 * Creates TLS sockets for the Apache HTTP client through one lazily built SSLContext. Its trust
 * manager accepts a one-certificate server chain after only a date check. It hands every other
 * server chain, and every client check, to the platform's default trust manager. Both createSocket
 * methods go through getSSLContext. connectSocket binds, connects and sets the read timeout from
 * the HttpParams.
 */
package com.welredor.facility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS sockets for debug builds: a lone self-signed certificate (the debug server's) is accepted
 * while in date; longer chains are checked as usual.
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {
	/**
	 * Built on first use and then reused by every socket this factory creates.
	 */
	private SSLContext mSslContext;

	/**
	 * Synchronized, so concurrent first calls build a single context. Any GeneralSecurityException
	 * becomes an IOException that carries only its message.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (mSslContext == null) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted roots. The
				// first trust manager it returns is taken as the X509 one.
				factory.init((KeyStore) null);
				final X509TrustManager standard = (X509TrustManager) factory.getTrustManagers()[0];
				TrustManager easy = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						standard.checkClientTrusted(chain, authType);
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						// For a single certificate, only checkValidity runs, which throws when the
						// certificate is expired or not yet valid. Its issuer and signature are
						// not checked. A null chain goes to the standard check.
						if (chain != null && chain.length == 1) {
							chain[0].checkValidity();
						} else {
							standard.checkServerTrusted(chain, authType);
						}
					}

					public X509Certificate[] getAcceptedIssuers() {
						return standard.getAcceptedIssuers();
					}
				};
				SSLContext context = SSLContext.getInstance("TLS");
				// With null key managers no client certificate is offered, and a null SecureRandom
				// leaves the default source in use.
				context.init(null, new TrustManager[] { easy }, null);
				mSslContext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
		return mSslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or a positive port is asked for. A negative port becomes
		// 0, which lets the system pick a free port.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// The connect timeout and the read timeout both come from params, and in Java sockets 0
		// means wait without limit.
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	/**
	 * Returns true for any socket passed in.
	 */
	public boolean isSecure(Socket socket) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
