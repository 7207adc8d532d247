/*
 * Bridges a JavaScript pay call to the Weixin client. pay checks the seven signed order fields,
 * parks the call as the single pending call, stores the app id in private preferences and sends a
 * PayReq through the SDK. The outcome arrives later through the static handlePaymentResponse,
 * which finds the most recently loaded plugin through a weak reference and resolves its pending
 * call on the main thread. The pending call is taken and cleared under a shared lock, so only one
 * of resolve, reject or destroy finishes it.
 */
package com.valmelor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

/**
 * Capacitor bridge for WeChat Pay app-to-app checkout.
 *
 * JavaScript sends the signed WeChat order fields.
 * This plugin opens the user's Weixin client and resolves the payment callback.
 */
@CapacitorPlugin(name = "ValmelorWechatPay")
public class ValmelorWechatPayPlugin extends Plugin {
	private static final String PREFERENCES = "valmelor_wechat_pay";
	private static final String APP_ID_KEY = "app_id";
	private static final Object CALL_LOCK = new Object();
	/**
	 * Set in load and cleared on destroy; when it is empty, handlePaymentResponse drops the
	 * response.
	 */
	private static WeakReference<ValmelorWechatPayPlugin> activePlugin = new WeakReference<>(null);

	private IWXAPI api;
	private PluginCall pendingCall;

	/**
	 * Static entry point for the SDK callback, which has no plugin instance; posting to the main
	 * looper runs resolution on the main thread whatever thread calls this.
	 */
	public static void handlePaymentResponse(int errorCode, String errorMessage, int type) {
		ValmelorWechatPayPlugin plugin = activePlugin.get();
		if (plugin == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> plugin.resolvePending(errorCode, errorMessage, type));
	}

	private void rejectPending(String message, String code) {
		PluginCall call;
		// Taking and clearing under the lock means a later finishing path finds null and returns,
		// so a call is never settled twice.
		synchronized (CALL_LOCK) {
			call = pendingCall;
			pendingCall = null;
		}
		if (call == null) return;
		call.setKeepAlive(Boolean.FALSE);
		call.reject(message, code);
	}

	private void resolvePending(int errCode, String errStr, int type) {
		PluginCall call;
		synchronized (CALL_LOCK) {
			call = pendingCall;
			pendingCall = null;
		}
		if (call == null) return;

		JSObject response = new JSObject();
		response.put("errCode", errCode);
		response.put("errStr", errStr == null ? "" : errStr);
		response.put("type", type);
		call.setKeepAlive(Boolean.FALSE);
		call.resolve(response);
	}

	/**
	 * Static so it can be read without a plugin instance; returns an empty string until pay has
	 * stored an id.
	 */
	public static String savedAppId(Context context) {
		return context
			.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
			.getString(APP_ID_KEY, "");
	}

	private String text(PluginCall call, String key) {
		// Trimming makes whitespace-only values count as empty in the check below.
		return String.valueOf(call.getString(key, "")).trim();
	}

	@Override
	protected void handleOnDestroy() {
		synchronized (CALL_LOCK) {
			if (pendingCall != null) {
				pendingCall.setKeepAlive(Boolean.FALSE);
				pendingCall.reject("微信支付页面已关闭。", "WECHAT_PAY_DESTROYED");
				pendingCall = null;
			}
		}
		if (api != null) api.detach();
		if (activePlugin.get() == this) activePlugin.clear();
		super.handleOnDestroy();
	}

	@Override
	public void load() {
		super.load();
		activePlugin = new WeakReference<>(this);
	}

	@PluginMethod
	public void pay(PluginCall call) {
		String appId = text(call, "appId");
		String partnerId = text(call, "partnerId");
		String prepayId = text(call, "prepayId");
		String packageValue = text(call, "packageValue");
		String nonceStr = text(call, "nonceStr");
		String timeStamp = text(call, "timeStamp");
		String sign = text(call, "sign");
		if (
			appId.isEmpty() ||
			partnerId.isEmpty() ||
			prepayId.isEmpty() ||
			packageValue.isEmpty() ||
			nonceStr.isEmpty() ||
			timeStamp.isEmpty() ||
			sign.isEmpty()
		) {
			call.reject("微信支付参数不完整。", "WECHAT_PAY_PARAMS_MISSING");
			return;
		}

		// Only one payment can wait at a time; keep-alive holds this call open after pay returns
		// so the later callback can resolve it.
		synchronized (CALL_LOCK) {
			if (pendingCall != null) {
				call.reject("已有一笔微信支付正在处理中。", "WECHAT_PAY_IN_PROGRESS");
				return;
			}
			pendingCall = call;
			call.setKeepAlive(Boolean.TRUE);
		}

		getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
			.edit()
			.putString(APP_ID_KEY, appId)
			.apply();

		// A new SDK handle is made on each pay, bound to that request's app id.
		api = WXAPIFactory.createWXAPI(getContext(), appId, true);
		api.registerApp(appId);
		if (!api.isWXAppInstalled()) {
			rejectPending("未检测到微信，请安装微信后重试。", "WECHAT_NOT_INSTALLED");
			return;
		}

		PayReq request = new PayReq();
		request.appId = appId;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.packageValue = packageValue;
		request.nonceStr = nonceStr;
		request.timeStamp = timeStamp;
		request.sign = sign;

		// A true result only means the request was handed to Weixin; the payment outcome comes
		// back through handlePaymentResponse.
		if (!api.sendReq(request)) {
			rejectPending("微信支付未能调起，请检查微信版本后重试。", "WECHAT_SEND_FAILED");
		}
	}
}
