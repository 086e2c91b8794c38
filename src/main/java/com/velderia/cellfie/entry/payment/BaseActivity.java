/*
 * Keeps one payment session's state (payData, the Payments client with its in and out data, and
 * the OTC bytes) and runs it in steps. settingInit opens the encrypted store, checks for secure
 * hardware and fills the static terminal info. setPayData checks the relay data and builds a
 * PayData. exRequestNfcPayment encrypts m_otc with DukptClient and sends the request.
 * exResponseOfPayment maps outData to a ResponseCode, and returnCallAppWithPayments copies the
 * result into a ReturnData.
 */
package com.velderia.cellfie.entry.payment;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.velderia.cellfie.entry.data.Config;
import com.velderia.cellfie.entry.data.RelayData;
import com.velderia.cellfie.entry.data.ResponseCode;
import com.velderia.cellfie.entry.data.ReturnData;
import com.velderia.cellfie.entry.data.encryptedprefer.EncryptedPrefer;
import com.velderia.cellfie.entry.dukpt.DukptClient;
import com.velderia.cellfie.entry.dukpt.DukptResponseCode;
import com.velderia.cellfie.entry.util.Utils;
import com.velderia.cellfiegw.GatewayListener;
import com.velderia.cellfiegw.credit.Payments;
import com.velderia.cellfiegw.proxy.EntryMode;
import com.velderia.cellfiegw.proxy.HostMessage;
import com.velderia.cellfiegw.proxy.PayData;
import com.velderia.cellfiegw.proxy.TransType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import util.StringUtil;

public class BaseActivity {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Set to C113 by settingInit when the store cannot be opened or keys are not hardware-backed.
     */
    protected ResponseCode responseCode;
    public EncryptedPrefer encryptedPrefer;
    protected PayData payData;
    protected Payments pay;
    protected Payments.InData inData;
    protected Payments.OutData outData;
    /**
     * Plain bytes that exRequestNfcPayment encrypts and sends as the card number field.
     */
    protected byte[] m_otc;

    /**
     * Reported to the caller as the try count in returnCallAppWithPayments.
     */
    public int m_tryCnt = 3;

    /**
     * 암호화 된 페이온 번호를 복호화 하는 메소드
     */
    static public char[] VerifyPayOnNum(char[] payment , byte[] otk ) throws Exception
    {
        // Expects "ciphertextBase64.macBase64"; parts after the second dot are ignored, and fewer
        // than two parts are rejected.
        String strEncPayOnNum = String.valueOf(payment);
        String []sign = strEncPayOnNum.split("\\.");
        if(sign.length < 2 ){
            throw new Exception("데이터 형식이 틀림.");
        }

        // base64 디코더 설정
        Base64.Decoder decoder = Base64.getDecoder();

        // aes 키 설정
        SecretKeySpec aesKey = new SecretKeySpec(otk , "AES");

        // 비교를 위해서 Mac 생성
        Mac hmac = Mac.getInstance("HmacMD5");

        hmac.init(aesKey);
        // The MAC covers the Base64 text of the first part as written, not its decoded bytes, and
        // is compared with the decoded second part.
        byte[] bMac = hmac.doFinal(sign[0].getBytes());

        if( !Arrays.equals(bMac  , decoder.decode(sign[1]) )) {
            throw new Exception("MAC 검증 오류");
        }

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        byte[] byteStr = decoder.decode(sign[0]);
        // Decrypts with the same key used for the MAC, then returns the plaintext re-encoded as
        // Base64 characters.
        byteStr = cipher.doFinal(byteStr);

        //byte[] to byte64 to String
        Base64.Encoder encoder = Base64.getEncoder();
        byteStr = encoder.encode(byteStr);
        String returnStr = new String(byteStr);
        return returnStr.toCharArray();
    }

    /**
     * NFC 결제를 요청하는 메소드
     **/

    public ResponseCode exRequestNfcPayment(Context context, GatewayListener gwListener) {

        /* dukpt 클라이언트 초기화를 설정한다.*/
        DukptResponseCode exCode;
        // These builders receive the KSN in hex and the ciphertext, and both are emptied before
        // the normal return.
        StringBuilder szKsnDump = new StringBuilder();
        StringBuilder szBuffer = new StringBuilder();

        DukptClient dukpt = new DukptClient(context);
        // loadAndInitPublicKey also sets this.encryptedPrefer, which getSTAN reads below, so this
        // call has to come first.
        dukpt.dukptInitialize(payData.getInStoreCatId(), payData.getInStoreNum(), loadAndInitPublicKey(context));

        try {
            exCode = dukpt.encryptedData(m_otc, szKsnDump, szBuffer);
        } catch (RuntimeException e) {
            exCode = null;
        }

        // A RuntimeException (recorded as null) or any code other than C000 maps to C601.
        if (exCode != DukptResponseCode.C000) {
            return ResponseCode.C601;
        }

        inData = new Payments.InData(payData);
        pay = new Payments(Config.bOUTPUT_LOG, gwListener);
        pay.setURL(Config.bPROD);

        inData.setInCardNo(android.util.Base64.encodeToString(Utils.convertStringBuilderToByteArray(szBuffer), android.util.Base64.DEFAULT).toCharArray());
        // Each request takes the next STAN, so even a failed send uses up a number.
        inData.setInSerialNo(getSTAN());
        inData.setInKsn(android.util.Base64.encodeToString(Utils.hexStringToByteArray(szKsnDump.toString()), android.util.Base64.DEFAULT));

        inData.setInPartnerName("CG");

        // 서버로 전송한다.
        ResponseCode result = ResponseCode.C200;
        // C200 here only means the send returned without an exception, and C100 means it threw;
        // the server's verdict is read later through exResponseOfPayment.
        try {
            pay.sendMessage(inData);
        } catch (Exception e) {
            // 연결 실패
            result = ResponseCode.C100;
        }

        szKsnDump.delete(0, szKsnDump.length());
        szBuffer.delete(0, szBuffer.length());
        return result;
    }


    /**
     * 결제 결과 메소드
     **/
    public ResponseCode exResponseOfPayment() {
        if (outData == null) {
            return ResponseCode.C100;
        }

        // C200 always succeeds in payonNum mode, and otherwise needs VAN code "0000". C405 or C205
        // with pay type 1 sends a cancel and returns C702, and C300 gives C701. Every other case
        // gives C100.
        switch (outData.getOutResultCode()) {
            case C200:
                if (payData.getInEntryMode() == EntryMode.payonNum) {
                    return ResponseCode.C200;
                }

                if (outData.getOutVanRespCode().equals("0000")) {
                    return ResponseCode.C200;
                }
                break;
            case C405:
            case C205:
                if (payData.getInPayType() == 1) {
                    startMangCancel();
                    return ResponseCode.C702;
                }
                break;
            case C300:
                return ResponseCode.C701;
        }
        return ResponseCode.C100;
    }


    /**
     * 현재까지 처리건수 체크 및 전문번호 설정
     * 1 이상, 999999 이하의 범위에서 동작.
     * @return 다음 전문번호
     */
    public int getSTAN() {
        // Keeps the counter in 1..999999: a missing entry reads 0 and gives 1, a stored 41 gives
        // 42, and a stored 999999 wraps to 0 and gives 1.
        int nCounter = encryptedPrefer.intGet(Config.STAN);
        if (nCounter == 999999) {
            nCounter = 0;
        }
        nCounter++;
        encryptedPrefer.intSave(Config.STAN, nCounter);

        return nCounter;
    }


    /**
     * Public Key load & init
     */
    public String loadAndInitPublicKey(Context ctx) {
        try {
            this.encryptedPrefer = EncryptedPrefer.getInstance(ctx);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // When no key is stored, it is loaded from the PublicKey.pem asset, with "\n" kept after
        // each line. If the asset cannot be read, the buffer stays empty, save skips it, and the
        // method returns null.
        if (encryptedPrefer.get(Config.PUB_KEY) == null || StringUtil.isEmpty(encryptedPrefer.get(Config.PUB_KEY))) {
            final StringBuffer strBuf = new StringBuffer();
            String line;
            try {
                AssetManager assetManager = ctx.getResources().getAssets();
                try (InputStream inputStream = assetManager.open("PublicKey.pem");
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    while ((line = bufferedReader.readLine()) != null) {
                        strBuf.append(line + "\n");
                    }
                }
            } catch (final IOException e) {/* do  nothing */}

            encryptedPrefer.save(Config.PUB_KEY, strBuf.toString());
            encryptedPrefer.save(Config.PUB_KEY_HASH, Utils.startHashString(strBuf.toString()));
            strBuf.delete(0, strBuf.length());
        }

        return encryptedPrefer.get(Config.PUB_KEY);
    }

    /**
     * Returns null when the data is null, a store field is empty, or the pay type or total is 0.
     * Config.bPROD is set before the approval checks, so a later null return still leaves it
     * changed.
     */
    public PayData setPayData(RelayData intentData) {

        if (intentData == null)
            return null;

        String storeNum = intentData.getStoreNum();
        if (storeNum.isEmpty())
            return null;

        String storeName = intentData.getStoreName();
        if (storeName.isEmpty())
            return null;

        String storeCatId = intentData.getStoreCatID();
        if (storeCatId.isEmpty())
            return null;

        int payType = intentData.getInPayType();
        if (payType == 0)
            return null;

        int totalAmount = intentData.getTotalAmount();
        if (totalAmount == 0)
            return null;

        Config.bPROD = intentData.isProd();

        PayData payData = new PayData();
        payData.setInApprovalDate("");
        payData.setInApprovalTime("");

        // Pay type 2 also needs the approval number and date from the relay data, and returns null
        // if either is empty; the approval time stays "".
        if(payType == 2) {
            payData.setInApprovalNum(intentData.getApprovNum());

            payData.setInApprovalDate(intentData.getApprovDate());

            if (payData.getInApprovalDate().equals("") || payData.getInApprovalNum().equals(""))
                return null;
        }

        payData.setInStoreNum(storeNum);
        payData.setInStoreName(storeName);
        payData.setInStoreCatId(storeCatId);
        payData.setInEntryMode(EntryMode.valueOfCode(intentData.getEntryMode()));
        payData.setInPayType(payType);
        payData.setInTotalAmount(totalAmount);
        payData.setInSupply(intentData.getSupply());
        payData.setInVat(intentData.getVat());
        payData.setInTax(intentData.getTax());
        payData.setInSvc(intentData.getSvc());

        payData.setInInstallment(intentData.getInstallment());
        return payData;
    }


    public void settingInit(Context context) {

        try {
            this.encryptedPrefer = EncryptedPrefer.getInstance(context);
        } catch (GeneralSecurityException | IOException ignored) {
            this.responseCode = ResponseCode.C113;
            return;
        }

        // Without TEE or StrongBox backing, setup stops with C113 and the terminal info is left
        // unset.
        if(!encryptedPrefer.isInSecureHardware()){
            this.responseCode = ResponseCode.C113;
            return;
        }

        PayData.Info.termName = Build.BRAND + " " + Build.MODEL;
        PayData.Info.termOS = Build.VERSION.RELEASE;
        PayData.Info.deviceAuthValue = Config.KISVAN_AUTH_CODE;

        PayData.Info.appVer = Config.SDK_NAME + "/" + Config.SDK_VERSION;

    }

    /**
     * Resends the last request from exRequestNfcPayment with the transaction code set to incident,
     * so pay and inData must already exist; send errors are ignored.
     */
    public void startMangCancel() {
        try {
            inData.setInTranCode(TransType.incident);
            pay.sendMessage(inData);
        } catch (Exception e) {
            // 연결 실패
        }
    }

    public void returnCallAppWithPayments(final ReturnData returnData) {
        if (payData.getInEntryMode() == EntryMode.payonNum) {
            returnData.setOutPayType(payData.getInPayType());
            returnData.setOutEntryMode(payData.getInEntryMode().getCode());
            returnData.setOutResponseCode(outData.getOutResultCode().getCode());
            try{
                char[] encPayOnNum = outData.getOutPayOnNum();
                // The key is the bytes of the transaction id from index 4 on. If verification
                // fails, the response code and message are replaced with C100.
                byte[] otk = inData.getInTranid().substring(4).getBytes();
                returnData.setOutPayOnNum(VerifyPayOnNum(encPayOnNum, otk));
            }catch (Exception e){
                returnData.setOutResponseCode(ResponseCode.C100.getCode());
                returnData.setOutResultMessage(ResponseCode.C100.getMessage());
            }
        } else {
            String approvalNum = outData.getOutAuthNo();
            returnData.setOutApprovalNum(approvalNum == null ? "" : approvalNum);
            returnData.setOutApprovalDate(outData.getOutAuthDate());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            Date time = Calendar.getInstance().getTime();
            // The approval time is the device's clock when this method runs, not a time taken from
            // the server response.
            returnData.setOutApprovalTime(timeFormat.format(time));

            returnData.setOutPayType(payData.getInPayType());
            returnData.setOutEntryMode(payData.getInEntryMode().getCode());
            returnData.setOutIssuerCode(outData.getOutIssuerCode());
            returnData.setOutIssuerName(outData.getOutIssuerName());
            returnData.setOutAcquirerCode(outData.getOutAccepterCode());
            returnData.setOutAcquirerName(outData.getOutAccepterName());
            returnData.setOutResultCode(outData.getOutVanRespCode());
            returnData.setOutResultMessage(outData.getOutVanRespMsg());
            returnData.setOutCardNum(outData.getOutCardNum());
            returnData.setOutInstallment(payData.getInInstallment());
            returnData.setOutSupply(payData.getInSupply());
            returnData.setOutVat(payData.getInVat());
            returnData.setOutTax(payData.getInTax());
            returnData.setOutSvc(payData.getInSvc());
            returnData.setOutTryCount(m_tryCnt);
            returnData.setOutTotalAmount(payData.getInTotalAmount());
            returnData.setOutStoreNum(payData.getInStoreNum());
            returnData.setOutStoreName(payData.getInStoreName());
            returnData.setOutStoreCatId(payData.getInStoreCatId());
            returnData.setOutResponseCode(outData.getOutResultCode().getCode());
            returnData.setOutMerchantCode(outData.getOutMerchantRegNo());
        }
    }
}
