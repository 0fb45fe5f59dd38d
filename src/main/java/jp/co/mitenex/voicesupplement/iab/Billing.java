/*
 * Holds the Base64-encoded public key string for Google Play billing as a single static constant,
 * which other code reads directly by name.
 */
package jp.co.mitenex.voicesupplement.iab;

/*
 * Google Play課金のための定数類をまとめたクラス
 */
public class Billing {

    public static final String BILLING_PUBLIC_KEY = // 公開鍵
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhpNMY1e1l1wHHr1OvfQm4WyDA0Ruema2qDi7RwrU96X5IuA4jj+1cIwRgpr0/Vb9PP8IpJ7VdmYNUy7Kg37oKqYpC2oRSDyL7nkLeynZTQnVfWXK1lgNu+I8zzJD9h+CFcY47U0bloEhnKP+spLAG1jOiJn2crhq/KV8k8a1oMySuADVCQfn5v1kFOWZ9HPS3zOTaiMa73qCAVEUYYIq5JV0RmOfeYflmZGFP9Rx8t66kvctQXd8AzibVjYQV9xRqVXcVqT1KmO3O2KUFxc74vIqTV5MiWY2uoBN8MjIBbhVoRmkdVdcihWA1ca/h9ZDP+WKy9nQMTNNIn+iAGx6vwIDAQAB";

}
