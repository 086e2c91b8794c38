/*
 * A started Android service that binds nothing and returns START_NOT_STICKY from every path of
 * onStartCommand, so the system does not recreate it after it is killed. Each start resolves the
 * push server URI from PushConfig. For start, force-start and boot actions it may hold a
 * screen-dim wake lock for a bounded time. A Handler message scheduled with that same timeout
 * releases the lock. With a stored app user id it returns at once; without one it warns and stops
 * itself, and onDestroy asks the connection manager's binder to disconnect.
 */
package com.tms.sdk.push.mqtt;

import common.Logger;
import common.PushConfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Persistent Service (임시 유지)
 *
 */
@Deprecated
public class MQTTService extends Service {

	private URI serverUri;
	private Intent lastIntent;

	private PowerManager.WakeLock wakeLock;
	/**
	 * Tags the delayed release messages; handleMessage ignores every other what value.
	 */
	private final int wakeLockReleaseWhat = 34590;
	private final long wakeLockTimeout = 30000L;
	private Handler wakeLockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == wakeLockReleaseWhat) {
				// The release runs as a Runnable posted to this same handler's queue.
				post(new Runnable() {
					@Override
					public void run() {
						if(wakeLock != null && wakeLock.isHeld()) {
							wakeLock.release();
						}
					}
				});
				// Clears any other queued release, so a single message releases whichever lock the
				// field currently holds.
				removeMessages(wakeLockReleaseWhat);
			}
		}
	};

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.debug("onCreate()");		
		super.onCreate();

		try {
			serverUri = new URI(PushConfig.getServerUrl(getApplicationContext()));

		} catch (URISyntaxException e) {
			Logger.error(e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		try{
			// The binder may be absent if no connection was made; any exception is swallowed so
			// teardown finishes.
			if(MqttConnectionManager.getInstance().getBinder() != null) {
				MqttConnectionManager.getInstance().getBinder().disconnect();
			}
		}  catch (Exception e) {
		}
		Logger.debug("onDestroy()");
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("onStartCommand()");		

		try {

			// onCreate leaves serverUri null if parsing failed, so parsing is retried here; a
			// second failure goes to the catch.
			if(serverUri == null) {
				serverUri = new URI(PushConfig.getServerUrl(getApplicationContext()));
			}
			Logger.debug("(MQTT) serverUrl: " + PushConfig.getServerUrl(getApplicationContext()));
			
			if(intent == null) {
				return START_NOT_STICKY;
			}
			// Kept so the stop step below can pass this same intent to stopService.
			lastIntent = intent;
			// The action is read from the "intentAction" extra, not from Intent.getAction().
			String receivedAction = intent.getStringExtra("intentAction");

			Logger.debug("receivedAction : " + receivedAction);

			if("MQTT.START".equals(receivedAction) || "MQTT.FORCE_START".equals(receivedAction) || "android.intent.action.BOOT_COMPLETED".equals(receivedAction)) {
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,  "myapp:mywakelocktag");
				// The lock is taken only while the screen is off, and every acquire queues its
				// delayed release. It also times out by itself, so a lock whose reference a later
				// start replaces is still released.
				if(!powerManager.isScreenOn()) {
					wakeLock.acquire(wakeLockTimeout);
					wakeLockHandler.sendEmptyMessageDelayed(wakeLockReleaseWhat, wakeLockTimeout);
				}
			} 
			
			String appUserId = PushConfig.getAppUserId(getApplicationContext());
			// A non-empty user id means the service may stay; only the empty case reaches the stop
			// block.
			if(!TextUtils.isEmpty(appUserId)) {
				return START_NOT_STICKY;
			}
			
		} catch (Exception e) {
			Logger.error(e.getMessage());
            
            return START_NOT_STICKY;
		}
		
		// No app user id yet: the service cannot work, so stop it
		try {
			Logger.warn("AppUserId is null, Please DeviceCert first");
			stopService(this.lastIntent);
		} catch (Exception e) {
			
		}
		
		
		return START_NOT_STICKY; 
	}
}
