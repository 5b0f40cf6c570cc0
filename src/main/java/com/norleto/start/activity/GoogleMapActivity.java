package com.norleto.start.activity;

/**
 * The location screen for users outside China. The two map SDKs can't run here, so it is the
 * same map-less screen as BaiduMapActivity, with the same extras and result.
 */
public class GoogleMapActivity extends BaiduMapActivity {
}
