/*
 * Wraps one EncryptedSharedPreferences file whose key names are encrypted with AES256-SIV and
 * whose values are encrypted with AES256-GCM, under a master key held in the Android keystore.
 * getInstance builds a single process-wide instance on first use. The typed get methods return
 * null, 0 or false when the key is empty or the read throws, and the save methods skip empty keys
 * and write asynchronously with apply. isInSecureHardware reports whether new keystore keys sit in
 * a TEE or StrongBox.
 */
package com.velderia.cellfie.entry.data.encryptedprefer;

import util.StringUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.else_;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Set;

import keystore.KeystoreCompat;

public class EncryptedPrefer {

    /**
     * Cached by getInstance, so the Context from the first call is the one the instance keeps.
     */
    public static EncryptedPrefer instance = null;
    public final Context context;
    public final SharedPreferences preferences;

    public EncryptedPrefer(Context context) throws IOException, GeneralSecurityException {
        // Must be assigned before the create call, because createMasterKey reads this.context
        // while building the master key.
        this.context = context;
        this.preferences = EncryptedSharedPreferences.create(
                context,
              "CellfieEntryPreference",
              createMasterKey(),
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static EncryptedPrefer getInstance(Context context) throws IOException, GeneralSecurityException {
        if (instance == null)
            instance = new EncryptedPrefer(context);

        // Later calls return the cached object, and their context argument is ignored.
        return instance;
    }

    // AndroidStore [AES256_GCM] 타입의 키를 생성
    public final MasterKey createMasterKey() throws IOException, GeneralSecurityException {
        // The builder uses this alias to find or create the keystore master key, so reusing the
        // same alias across runs reopens the same key and keeps earlier stored values readable.
        return new MasterKey.Builder(this.context, "_androidx_security_master_key_velderia")
                           .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                           .build();
    }

    /// AndroidStore 의 Hardware TEE(Trusted Execution Environment)를 지원여부 체크 후 결과 반환
    public boolean isInSecureHardware() {
        // Stays false when any of the four caught exceptions occurs before the check finishes.
        boolean isInSecureHardware = false;

        try {
            // Generates a throwaway RSA pair inside AndroidKeyStore only to inspect where the
            // keystore places its keys.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            KeystoreCompat.prepareKeyGeneration();
            kpg.initialize(else_.if__4("key1", 4).build());

            KeyPair keyPair = kpg.generateKeyPair();

            KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate() , KeyInfo.class);
            // isInsideSecureHardware is deprecated from API 31 (S), so newer devices use
            // getSecurityLevel, and only the TEE and StrongBox levels count as secure.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                isInSecureHardware = keyInfo.isInsideSecureHardware();
            } else {
                int securityLevel = keyInfo.getSecurityLevel();
                isInSecureHardware = (securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                        || securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX);
            }

        }catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return isInSecureHardware;
    }

    public void remove(String key) {
        try {
            // apply writes asynchronously, and any failure is silently dropped, as it is in clear.
            this.preferences.edit().remove(key).apply();
        } catch (Exception e) {
        }
    }

    public void clear() {
        try {
            this.preferences.edit().clear().apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an empty key, a missing entry or a failed read alike, so callers cannot
     * tell these cases apart.
     */
    public String get(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        try {
            return this.preferences.getString(key, null);
        } catch (Exception e) {
        }

        return null;
    }

    public void save(String key, String data) {
        // Empty data is skipped instead of stored, so saving "" leaves any earlier value for that
        // key in place.
        if (StringUtil.isEmpty(key) || StringUtil.isEmpty(data)) {
            return;
        }

        try {
            this.preferences.edit().putString(key, data).apply();
        } catch (Exception e) {
        }
    }

    public Set<String> getList(String key) {
        // A missing key yields a fresh empty HashSet. Unlike the other accessors, this one has no
        // empty-key check and lets exceptions propagate, as saveList does.
        return this.preferences.getStringSet(key, new HashSet<>());
    }

    public void saveList(String key, Set<String> data) {
        this.preferences.edit().putStringSet(key, data).apply();
    }

    /**
     * A missing key reads as 0; getSTAN relies on this to start its counter at 1.
     */
    public int intGet(String key) {
        if (StringUtil.isEmpty(key)) {
            return 0;
        }

        try {
            return this.preferences.getInt(key, 0);
        } catch (Exception e) {
        }
        return 0;
    }

    public void intSave(String key, int data) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        try {
            this.preferences.edit().putInt(key, data).apply();
        } catch (Exception e) {
        }
    }

    /**
     * A missing key or a failed read gives false, which startKeyVerify uses as "download not
     * complete".
     */
    public boolean booleanGet(String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }

        try {
            return this.preferences.getBoolean(key, false);
        } catch (Exception e) {
        }
        return false;
    }

    public void booleanSave(String key, boolean data) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        try {
            this.preferences.edit().putBoolean(key, data).apply();
        } catch (Exception e) {
        }
    }

}
