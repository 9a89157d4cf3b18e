/*
 * Shared codes; both pay activities pass RESPONSE_CODE to setResult.
 */
package com.common;

public interface PayCode {
    /**
     * 发起支付code
     */
    int REQUEST_CODE  = 362430;

    /**
     * 支付结果返回code
     */
    int RESPONSE_CODE = 362488;
}
