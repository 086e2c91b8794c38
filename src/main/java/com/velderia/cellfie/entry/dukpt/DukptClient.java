/*
 * Drives the DUKPT library for one store: dukptInitialize sets the cipher parameters and records
 * the store ids and public key, and the other methods need those values. startKeyDownload asks the
 * gateway for key material and starts public-key authentication. startKeyVerify sends the
 * library's KSN back, ends the authentication and records completion in EncryptedPrefer.
 * encryptedData encrypts a payload under a fresh cipher key. Each step reports a
 * DukptResponseCode, and C000 means success.
 */
package com.velderia.cellfie.entry.dukpt;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.velderia.cellfie.entry.data.Config;
import com.velderia.cellfie.entry.data.encryptedprefer.EncryptedPrefer;
import com.velderia.cellfie.entry.util.Utils;
import com.velderia.cellfiegw.dukpt.Ipek;
import com.velderia.cellfiegw.dukpt.Keydn;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.pentasecurity.damodukpt.DamoDUKPT;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class DukptClient {

    protected final String TAG = "KSEL_DukptClient";
    public final Context context;
    public final DamoDUKPT dukpt;
    public EncryptedPrefer encryptedPrefer;
    public String publicKey;
    public String storeCatId;
    public String storeNum;
    /**
     * These four cipher parameters (AES-128, CBC, PKCS7 padding and a null IV argument) are passed
     * unchanged to initInstance.
     */
    protected final Integer aesAlgoType = DamoDUKPT.ALGO_TYPE.AES_128.getValue();
    protected final Integer aesCipherModeType = DamoDUKPT.MODE_TYPE.CBC_MODE.getValue();

    protected final Integer aesPaddingMode = DamoDUKPT.PADDING_TYPE.DAMO_PKCS7_PADDING.getValue();
    protected final byte[] rgchIV = null;

    public DukptClient(Context context) {
        this.context = context;

        // DAMO_DUKPT Library Initialize
        try {
            // Keystore failures are rethrown unchecked, so constructing a client can throw
            // RuntimeException.
            this.encryptedPrefer = EncryptedPrefer.getInstance(this.context);
        } catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        this.dukpt = DamoDUKPT.getInstance(this.context);
    }


    /**
     * Must run before the other methods: encryptedData needs initInstance, and the key exchanges
     * read storeCatId, storeNum and publicKey.
     */
    public void dukptInitialize(String catId, String storeNum, String publicKey) {

        /** dukpt 모듈을 초기화를 조건을 설정하고 인스턴스를 생성한다. */
        dukpt.initInstance(this.context, rgchIV, aesAlgoType, aesCipherModeType, aesPaddingMode, 7);

        this.publicKey = publicKey;
        this.storeCatId = catId;
        this.storeNum = storeNum;
    }


    /**
     * ksnDump receives the KSN and encOtp the ciphertext. Returns C606 if cipher key generation
     * fails, and C607 if encryption throws or returns nonzero.
     */
    public DukptResponseCode encryptedData(byte[] otc, StringBuilder ksnDump, StringBuilder encOtp) {
        DukptResponseCode exCode;
        int rv;

        rv = dukpt.DUKPTClient_GenerateCipherKey();
        if (rv != 0) {
            exCode = DukptResponseCode.C606;
            return exCode;
        }

        try {
            rv = dukpt.DUKPTClient_CRYPT_EncryptEx(encOtp, ksnDump, otc);
        } catch (RuntimeException e) {
            exCode = DukptResponseCode.C607;
            return exCode;
        }

        // RAW KEY 를 초기화 시켜줌
        dukpt.initDukptKeyEntry();

        if (rv != 0) {
             exCode = DukptResponseCode.C607; // dukpt 암호화 실패(지표코드)
            return exCode;
        }
        return DukptResponseCode.C000;
    }


    public DukptResponseCode startKeyDownload(StringBuilder ksn) {

        // Fills the shared static terminal info that the gateway request carries, with the same
        // values settingInit writes.
        PayData.Info.termName = Build.BRAND + " " + Build.MODEL;
        PayData.Info.termOS = Build.VERSION.RELEASE;
        PayData.Info.deviceAuthValue = Config.KISVAN_AUTH_CODE;
        PayData.Info.appVer = Config.SDK_NAME + "/" + Config.SDK_VERSION;


        Keydn.InData inData = new Keydn.InData();
        inData.setInCatID(storeCatId);
        inData.setInStoreNum(storeNum);
        Keydn keydn = new Keydn(Config.bOUTPUT_LOG);
        keydn.setURL(Config.bPROD);
        Keydn.OutData outData = new Keydn.OutData();

        try {
            System.out.println("VAN REQUEST");
            keydn.sendMessage(inData, outData);
        } catch (Exception e) {
            return DukptResponseCode.C601; // 키 다운로드 실패
        }

        // Both the transport result C200 and a DUKPT code equal to C000's code are required;
        // anything else, or an exception while sending, gives C601.
        if (!(outData.getOutResultCode() == HostMessage.C200 &&  outData.getOutDukptRespCode() == DukptResponseCode.C000.getCode())) {
            return DukptResponseCode.C601;  // 키 다운로드 실패
        }

        StringBuilder encrypted = new StringBuilder();
        dukpt.MakeKSNAndExternalKey();
        // Feeds the server's random data, hash and signature to the library, which writes the KSN
        // into ksn. The encrypted output is not used after this call.
        int rv = dukpt.DUKPTClient_PK_Auth_Start(publicKey, outData.getOutRandomData(), outData.getOutHashData(), outData.getOutSignValue(), ksn, encrypted);
        if (rv != 0) {
            return DukptResponseCode.C602;  // DUKPT 실행 오류
        }
        // The response buffer is cleared only on this success path.
        outData.clearBuffer();
        return DukptResponseCode.C000;
    }

    public DukptResponseCode startKeyVerify(String enc) {
        Ipek ipek = new Ipek(Config.bOUTPUT_LOG);
        ipek.setURL(Config.bPROD);

        Ipek.InData inData = new Ipek.InData();
        Ipek.OutData outData = new Ipek.OutData();

        // Cleared first so that every early return leaves the completion flag false; it becomes
        // true only after Auth_End succeeds.
        encryptedPrefer.booleanSave(Config.COMPLETE_KEY_DOWNLOAD, false);

        String serialNumber = dukpt.getKsnHexString();
        byte[] serialNumberByteBuffer = Utils.hexStringToByteArray(serialNumber);
        // The hex KSN becomes bytes and then Base64; for example "0A1B" gives {0x0A,0x1B} and then
        // "Chs=" plus the newline that DEFAULT appends.
        serialNumber = Base64.encodeToString(serialNumberByteBuffer, Base64.DEFAULT);
        inData.setInCatID(storeCatId);
        inData.setInKsn(serialNumber);
        inData.setInEnc(enc);

        try {
            System.out.println("VAN REQUEST");
            ipek.sendMessage(inData, outData);
        } catch (Exception e) {
            return DukptResponseCode.C603;  // 키 테스트 실패
        }

        // A send exception or a non-success code gives C603, and a nonzero Auth_End result gives
        // C604.
        if (!(outData.getOutResultCode() == HostMessage.C200 &&  outData.getOutDukptRespCode() == DukptResponseCode.C000.getCode())) {
            return DukptResponseCode.C603;  // 키 테스트 실패
        }

        int rv = dukpt.DUKPTClient_PK_Auth_End(publicKey, outData.getOutEnc());
        if (rv != 0) {
            return DukptResponseCode.C604;  // DUKPT 실행 오류
        }

        encryptedPrefer.booleanSave(Config.COMPLETE_KEY_DOWNLOAD, true);

        outData.clearBuffer();

        return DukptResponseCode.C000;
    }


}
