/*
 * Shared constants for the entry SDK: key names for the encrypted preference store, and the SDK
 * name and version that are joined into the app version string sent to the gateway. It also holds
 * two mutable static flags that the gateway helpers read when they are built.
 */
package com.velderia.cellfie.entry.data;

public class Config {

    public static final String PUB_KEY = "PUB_KEY";
    public static final String PUB_KEY_HASH = "PUB_KEY_HASH";
    public static final String KEK_KEY = "KEK_KEY";
    public static final String KEK_KEY_HASH = "KEK_KEY_HASH";
    public static final String FKINFO_FKKSN = "FKINFO_FKKSN";
    public static final String HASH_FKINFO_FKKSN = "HASH_FKINFO_FKKSN";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String STAN = "STAN";
    public static final String COMPLETE_KEY_DOWNLOAD = "COMPLETE_KEY_DOWNLOAD";

    /**
     * Joined with SDK_NAME as NAME/VERSION, giving CellfieEntry(PartnerApp)/1.0.1, and stored in
     * PayData.Info.appVer.
     */
    public static final String SDK_VERSION = "1.0.1";
    public static final String SDK_NAME = "CellfieEntry(PartnerApp)";
    public static final String KISVAN_AUTH_CODE = "YOUR_KISVAN_AUTH_CODE";

    public static boolean bOUTPUT_LOG = false;                                // 게이트웨이 통신 로그 출력 여부
    /**
     * BaseActivity.setPayData overwrites this from the relay data, and Keydn, Ipek and Payments
     * read it through setURL, so it must be set before those objects are created.
     */
    public static boolean bPROD = false;                                      // 운영 서버 사용 여부

}
