/*
 * Builds an HTTP client object set up for TLS 1.2 with the platform's default trust store and
 * hostname check. okHttpMakeClient combines one connection spec, two LoggingInterceptor instances,
 * two timeouts taken from the timeout field plus a fixed 15 seconds, the SSL socket factory with
 * its trust manager, and hostnameVerifier. Each call builds a new client, and setup errors surface
 * as unchecked exceptions.
 */
package com.velderia.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import t2.break_;
import t2.const_;
import t2.package_;
import t2.protected_;

public class OkHttpHandler {

	/**
	 * Measured in seconds; it is 30 unless the int constructor sets another value.
	 */
	public int timeout = 30;

	public OkHttpHandler(int timeout) {
		this.timeout = timeout;
	}

	public OkHttpHandler() {
	}

	public package_ okHttpMakeClient() {
		const_ spec = new const_.if_(const_.this__3)
				.else__2(protected_.TLS_1_2)
				.new__3(
						break_.y,
						break_.z,
						break_.r0,
						break_.s0)
				.if__4();

		X509TrustManager trustManager;
		SSLSocketFactory sslSocketFactory;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the platform's default trusted
			// certificates.
			trustManagerFactory.init((KeyStore)null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			// Requires exactly one X509TrustManager, because the same instance goes into the
			// SSLContext and into the client builder.
			if(trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString
						(trustManagers));
			}

			trustManager = (X509TrustManager)trustManagers[0];
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, new TrustManager[]{trustManager}, null);
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}

		return new package_.if_()
				.if__4(new LoggingInterceptor())
				.for__3(new LoggingInterceptor())
				.case__3(Collections.singletonList(spec))
				.try__3((long)timeout, TimeUnit.SECONDS)
				.instanceof__2((long)timeout, TimeUnit.SECONDS)
				.a(15, TimeUnit.SECONDS)
				.synchronized__2(sslSocketFactory, trustManager)
				.implements__2(hostnameVerifier)
				.new__3();
	}

	/**
	 * Delegates each check to the platform default verifier; as a field initializer it is set
	 * before any constructor body runs.
	 */
	public final HostnameVerifier hostnameVerifier = (hostname, session) ->
			HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

}
