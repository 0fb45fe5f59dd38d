/*
 * Groups the static string constants for the app-mart purchase flow: a Base64-encoded public key
 * plus the developer ID, application ID and license key, each exposed directly by name.
 */
package jp.co.mitenex.voicesupplement.iab.app_mart;

/*
 * アプリマート購入用の定数定義クラス
 */
public class AppmartBilling {

    // 公開鍵
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXV0zL+wFGcjMBtKfDSfViQP25Hv8dLquh1lWFWMrY/7YlJdfkx3cCY4Is1KI6IYi54cYcgzIpTm5aAzKvPBe+t0K4JhJsaPD8zjXlCrXo++CY8TguFosL7pKgJI+cHFMXDIJINelA3l744mHh24aKx0xCVRb69ueGcpczrZ2cMQIDAQAB";

    public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID"; // 開発者ID
    public static final String APP_ID = "YOUR_APP_ID"; // アプリケーションID
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY"; // 実行意志コード
}
