/*
 * Calls the two payment plugins through the bridge with their real SDKs on a device where neither
 * payment app is installed, checking the input checks and the answers the SDKs still give.
 */
package com.valmelor.app;

import static com.valmelor.app.AppHarness.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alipay and WeChat Pay through the bridge, with the real SDKs on a device that has neither app. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    @Test
    public void alipayAnswersWithTheSdkResult() throws Exception {
        AppHarness app = AppHarness.launch();
        // An orderString of a single space counts as missing.
        assertEquals("ALIPAY_ORDER_MISSING", errorCode(app.call("ValmelorAlipay", "pay", new JSONObject().put("orderString", " "))));
        JSONObject result = app.call("ValmelorAlipay", "pay", new JSONObject()
            .put("orderString", "app_id=2021000000000000&method=alipay.trade.app.pay&biz_content=%7B%7D&sign=test"));
        // Without the payment app the plugin still resolves with the SDK's result: a non-empty
        // resultStatus and a memo key. The result's JSON serves as the failure message.
        assertTrue(result.toString(), result.getBoolean("success"));
        assertFalse(result.getJSONObject("data").getString("resultStatus").isEmpty());
        assertTrue(result.getJSONObject("data").has("memo"));
    }

    private static JSONObject order() throws Exception {
        return new JSONObject().put("appId", "wx0123456789abcdef").put("partnerId", "1900000109").put("prepayId", "wx201410272009395522657a690389285100")
            .put("packageValue", "Sign=WXPay").put("nonceStr", "5K8264ILTKCH16CQ").put("timeStamp", "1412000000").put("sign", "C380BEC2BFD727A4B6845133519F3AD6");
    }

    @Test
    public void wechatPayChecksFieldsAndTheInstalledApp() throws Exception {
        AppHarness app = AppHarness.launch();
        // A blank sign is reported as a missing field even though the app is also absent, so the
        // field check comes first.
        assertEquals("WECHAT_PAY_PARAMS_MISSING", errorCode(app.call("ValmelorWechatPay", "pay", order().put("sign", " "))));
        assertEquals("WECHAT_NOT_INSTALLED", errorCode(app.call("ValmelorWechatPay", "pay", order())));
        // Even a refused payment leaves the order's appId saved for the activity.
        assertEquals("wx0123456789abcdef", ValmelorWechatPayPlugin.savedAppId(app.activity));
    }
}
