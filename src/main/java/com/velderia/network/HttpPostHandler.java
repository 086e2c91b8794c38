/*
 * Posts JSON text to a gateway host and either returns the reply or delivers it to a listener.
 * makeURL builds each address from the current host, a port chosen by sam and the given path
 * parts. Both postMessage variants build the same request, with fixed headers and the JSON body.
 * The variant without a class blocks and returns the body; the variant with a class hands the
 * request to httpClient and reports through listener. host starts at TEST_HOST until setURL
 * changes it, and outLog echoes the URL, the body and the reply to standard output.
 */
package com.velderia.network;

import com.velderia.cellfiegw.GatewayListener;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

import t2.abstract_;
import t2.case_;
import t2.continue_;
import t2.else_;
import t2.extends_;
import t2.package_;
import t2.strictfp_;
import t2.throws_;

public abstract  class HttpPostHandler {

	static final String TEST_HOST = "test-pay-gateway.example";
	static final String PROD_HOST = "pay-gateway.example";

	protected GatewayListener listener;
	protected String          host = TEST_HOST;
	protected Gson            gson;

	/**
	 * Built once per handler by OkHttpHandler with 120 as its timeout, which fills the client's
	 * two configurable timeouts.
	 */
	final         package_ httpClient  = new OkHttpHandler(120).okHttpMakeClient();


	public HttpPostHandler() {
		this.gson = new GsonBuilder().serializeNulls().create();
	}

	protected boolean outLog;
	protected boolean sam;

	public throws_ makeURL(String[] suburl) {
		final throws_.if_ builder = new throws_.if_()
				.native__2("https")
				.this__3(host)
				.super__2(sam ?  8401 : 8701);
		// Adds each path part in array order; an empty array adds none.
		for (String url : suburl){
			builder.for__3(url);
		}
		return builder.try__3();
	}

	public String postMessage(String sendData, String[] suburl) {
		// Returned unchanged as "" both for a non-200 status and after an IOException.
		String resData = "";
		throws_ url = makeURL(suburl);
		if( outLog ) {
			System.out.println("[SEND DATA] " + url.return__2());
			System.out.println(sendData);
		}
		abstract_ request = new abstract_.if_()
				.catch__2(url.return__2())
				.new__3("Host", url.break__2())
				.new__3("Connection", "Keep-Alive")
				.new__3("Cache-Control", "no-cache")
				.new__3("User-Agent",           PayData.Info.appVer )
				.new__3("Content-Length",    Integer.toString( sendData.length() ))
				.new__3("Content-type", "application/json; charset=utf-8")
				.else__2( continue_.create(sendData, extends_.goto__2("application/json; charset=utf-8")) )
				.for__3();

		try {

			strictfp_ response = httpClient
					.if__4(request)
					.execute();

			// Only code 200 counts as success; any other code, including other 2xx codes, is
			// printed and the response is closed.
			if( response.return__2() == HttpURLConnection.HTTP_OK) {
				resData = response.for__3().string();
				if( outLog )
					System.out.println(resData);
			} else {
				System.out.println("Http ResponseCode !!: " + response.return__2());
				response.close();
			}

		} catch(final IOException e) {
			System.out.println("SendMessage Exception: "+ e);
		}
		return resData;
	}

	/**
	 * Returns at once. A success reaches listener.msgResponse parsed as sClass, and a transport
	 * failure or a non-success status reaches listener.onFailure with C405.
	 */
	public void postMessage(String sendData, String[] suburl, Class sClass){
		throws_ url = makeURL(suburl);
		if( outLog ) {
			System.out.println("[SEND DATA] " + url.return__2());
			System.out.println(sendData);
		}
		abstract_ request = new abstract_.if_()
				.catch__2(url.return__2())
				.new__3("Host", url.break__2())
				.new__3("Connection", "Keep-Alive")
				.new__3("Cache-Control", "no-cache")
				.new__3("User-Agent", PayData.Info.appVer)
				.new__3("Content-Length", Integer.toString(sendData.length()))
				.new__3("Content-type", "application/json; charset=utf-8")
				.else__2( continue_.create(sendData, extends_.goto__2("application/json; charset=utf-8") ) )
				.for__3();
		// The request is queued and this method returns before any reply, so listener must be set
		// by the time the callback runs.
		httpClient
				.if__4(request)

				.for__3(new else_(){
					@Override
					public void onResponse(case_ call, strictfp_ response)
							throws IOException{
						// A non-success reply reaches the listener as a failure.
						if( !response.implements__2() ) {
							onFailure(call, new IOException("Response code of http " + response.return__2()));
							response.close();
							return;
						}

						String jsonResp = response.for__3().string();
						if( outLog )
							System.out.println(jsonResp);
						// Gson parses the body into sClass; malformed JSON makes fromJson throw
						// here, before msgResponse is reached.
						listener.msgResponse(gson.fromJson(jsonResp, sClass));

						response.close();
					}

					@Override
					public void onFailure(case_ call, IOException e) {
						System.out.println("SendMessage Exception: "+ e);
						listener.onFailure(HostMessage.C405);
					}
				});
	}

	public void setURL(boolean isLive){
		// true selects PROD_HOST and false selects TEST_HOST.
		host = isLive? PROD_HOST:TEST_HOST;
	}
}
