/*
 * Starts push delivery when the launcher is created. It always broadcasts the start action to
 * RestartReceiver, and it also starts MQTTService directly when the stored MQTT flag is "Y".
 */
package kr.co.zenneza.zenneza;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tms.sdk.push.mqtt.MQTTService;
import com.tms.sdk.push.mqtt.RestartReceiver;

import common.PushConfig;

/**
 * The launcher and the app's start: sets the push going.
 */
public class MainActivity extends AppCompatActivity {
    /** The running launcher; GCMIntentService posts its notifications through it. */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        sendBroadcast(new Intent(this, RestartReceiver.class).setAction("MQTT.START"));
        if ("Y".equals(PushConfig.getMqttServiceFlag(this))) {
            startService(new Intent(this, MQTTService.class).putExtra("intentAction", "MQTT.START"));
        }
    }

    @Override
    protected void onDestroy() {
        // Clears instance only while it still points here, so a newer MainActivity created before
        // this one is destroyed stays published.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
