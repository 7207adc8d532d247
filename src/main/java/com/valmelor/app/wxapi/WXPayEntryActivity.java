/*
 * Receives WeChat's return intents, on first start and on any later delivery, and lets the SDK
 * dispatch them to onReq or onResp. Only pay responses are passed on to the plugin; the activity
 * finishes after a request, a response, or an intent the SDK does not handle.
 */
package com.valmelor.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valmelor.app.ValmelorWechatPayPlugin;

/**
 * WeChat starts this activity with the answer to a payment; it hands that answer to the pay
 * plugin and finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the app id the pay plugin saved, so the SDK matches the app that started the
		// payment.
		api = WXAPIFactory.createWXAPI(this, ValmelorWechatPayPlugin.savedAppId(this));
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this delivery.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// handleIntent returns false for intents the SDK does not recognize; those are simply
		// closed.
		if (!api.handleIntent(intent, this)) finish();
	}

	@Override
	public void onReq(BaseReq request) {
		finish();
	}

	@Override
	public void onResp(BaseResp response) {
		// Other response types are dropped, though the activity still finishes.
		if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			ValmelorWechatPayPlugin.handlePaymentResponse(response.errCode, response.errStr, response.getType());
		}
		finish();
	}
}
