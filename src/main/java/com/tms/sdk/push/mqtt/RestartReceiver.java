/*
 * A broadcast receiver that starts the MQTT connection through MqttConnectionManager for the
 * MQTT.START and MQTT.FORCE_START actions. Before that, the intent, its action, the private
 * setting and the push setting must pass, and the server URL and app user id must be present. The
 * URL is split into scheme, host and port for connect. A callback then sets a timeout on the
 * binder once the service connects. The method is synchronized, so overlapping broadcasts to one
 * instance run one at a time.
 */
package com.tms.sdk.push.mqtt;

import common.Logger;
import common.PushConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.URI;

/**
 *  리시버 (MQTT 연결을 다시 시작하기 위한 리시버)
 *
 */
public class RestartReceiver extends BroadcastReceiver {
			
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if(intent == null) {
			Logger.warn("[ RestartReceiver ] intent is null");
			
			return;
		}
		String action = intent.getAction();
		
		if(TextUtils.isEmpty(action)) {
			Logger.warn("[ RestartReceiver ] intent action is empty");
			
			return;
		}
		
		// An empty private setting counts as disabled before the push setting is even read.
		if(TextUtils.isEmpty(PushConfig.getPrivateSetting(context))) {
			Logger.warn("[ RestartReceiver ] private is not enabled");
			
			return; 
		}
		
		// "N" in either setting disables the restart; any other non-empty value passes.
		if("N".equals(PushConfig.getPushSetting(context)) || "N".equals(PushConfig.getPrivateSetting(context))) {
			Logger.warn("[ RestartReceiver ] private is not enabled");
			
			return;
		}
		
		if("MQTT.FORCE_START".equals(action) || "MQTT.START".equals(action)) {
			try {

				String urlString = PushConfig.getServerUrl(context);
				if(TextUtils.isEmpty(urlString)) {
					Logger.warn("url is empty");
					
					return; 
				}

				String appUserId = PushConfig.getAppUserId(context);
				if(TextUtils.isEmpty(appUserId)) {
					Logger.warn("appUserId is null");
					
					return; 
				}
				URI uri = new URI(urlString);
				String scheme = uri.getScheme();
				String host = uri.getHost();
				int port = uri.getPort();
				
				MqttConnectionManager.getInstance(context).connect(appUserId, scheme, host, port, 60);
				
				// The binder is read right after connect and may still be null, in which case no
				// callback is registered.
				MqttConnectionManager.MqttServiceBinder binder = MqttConnectionManager.getInstance().getBinder();
				if(binder == null) {
					Logger.warn("service is null");
					
					return; 
				}
				binder.registerCallback(new MqttConnectionManager.MqttServiceCallback() {
					@Override
					public void onServiceConnected(MqttConnectionManager.MqttServiceBinder binder) {
						// 60*1000L is 60000 ms.
						binder.setTimeout(60*1000L);
					}
					
					@Override
					public void onFinished() {
						Logger.info("[ Binder finish ]");
					}
				});
			
			} catch(Exception e){
				// A malformed URL also lands here, as a URISyntaxException from new URI.
				Logger.error("Receiver error(mqtt) " +  e.getMessage());
			}
			
		} else {
			Logger.warn("[ RestartReceiver ] not support action: " + action);
		}
	}

}
