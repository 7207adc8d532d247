/*
 * Passes a payment order from the web layer to the Alipay SDK. pay rejects a blank order string;
 * otherwise it runs the blocking PayTask call on one background thread and resolves with the SDK's
 * status, memo and result values as strings.
 */
package com.valmelor.app;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ValmelorAlipay")
public class ValmelorAlipayPlugin extends Plugin {
  private final ExecutorService paymentExecutor = Executors.newSingleThreadExecutor();

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts a payment that is running and drops any that are queued on the
    // worker.
    paymentExecutor.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void pay(PluginCall call) {
    String orderString = call.getString("orderString", "").trim();
    if (orderString.isEmpty()) {
      call.reject("支付宝订单信息不完整。", "ALIPAY_ORDER_MISSING");
      return;
    }
    // A single worker means payments run one at a time, so a second pay call waits until the first
    // payV2 returns.
    paymentExecutor.execute(() -> {
      try {
        PayTask task = new PayTask(getActivity());
        Map<String, String> result = task.payV2(orderString, true);
        JSObject response = new JSObject();
        // Each missing key becomes an empty string, so the response always carries all three
        // fields.
        response.put("resultStatus", String.valueOf(result.getOrDefault("resultStatus", "")));
        response.put("memo", String.valueOf(result.getOrDefault("memo", "")));
        response.put("result", String.valueOf(result.getOrDefault("result", "")));
        call.resolve(response);
      } catch (Exception error) {
        call.reject("支付宝支付组件暂时无法使用。", "ALIPAY_SDK_ERROR", error);
      }
    });
  }
}
