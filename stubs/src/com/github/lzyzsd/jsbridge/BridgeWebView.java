/*
 * Stand-in for JsBridge's BridgeWebView: a WebView whose page calls Java handlers by name.
 * Each loaded page gets window.WebViewJavascriptBridge.callHandler(name, data, callback); the
 * call reaches the handler registered under that name (else the default handler) on the main
 * thread, and the handler's answer goes to the page's callback.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
	private static final String BRIDGE_JS = "javascript:(function(){if(window.WebViewJavascriptBridge)return;"
			+ "var cbs={},n=0;window.WebViewJavascriptBridge={"
			+ "callHandler:function(name,data,cb){var id='';if(cb){id='cb'+(++n);cbs[id]=cb;}"
			+ "JsBridgeNative.send(name,data==null?null:String(data),id);},"
			+ "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);}};"
			+ "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})()";

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private BridgeHandler defaultHandler = new DefaultHandler();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, "JsBridgeNative");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.loadUrl(BRIDGE_JS);
			}
		});
	}

	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	public void registerHandler(String name, BridgeHandler handler) {
		handlers.put(name, handler);
	}

	/** Called by the page's bridge script; runs the handler on the main thread. */
	@JavascriptInterface
	public void send(final String name, final String data, final String callbackId) {
		mainHandler.post(new Runnable() {
			public void run() {
				BridgeHandler handler = handlers.get(name);
				if (handler == null) {
					handler = defaultHandler;
				}
				handler.handler(data, new CallBackFunction() {
					public void onCallBack(final String answer) {
						if (callbackId == null || callbackId.length() == 0) {
							return;
						}
						mainHandler.post(new Runnable() {
							public void run() {
								loadUrl("javascript:WebViewJavascriptBridge._answer(" + JSON.toJSONString(callbackId) + ","
										+ JSON.toJSONString(answer) + ")");
							}
						});
					}
				});
			}
		});
	}
}
