/*
 * Shows an about screen with a version line read from the package manager, plus tappable phone,
 * website and terms-of-use entries. A tap on these places a phone call, opens a URL from resources
 * in a browser, or opens WebViewActivity in the app. The view lookups in findViewById must run
 * before setUpView, which attaches the click listeners and fills the version text.
 */
package com.norleto.start.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    private TextView tellTextView, siteTextView;
    private TextView versionTextView;
    private TextView termsofuseTextView;

    @Override
    protected int getContentViewID() {
        return R.layout.about_us;
    }

    @Override
    protected void findViewById() {
        tellTextView = (TextView) findViewById(R.id.tell);
        siteTextView = (TextView) findViewById(R.id.site);
        versionTextView = (TextView) findViewById(R.id.tv_version);
        termsofuseTextView = (TextView) findViewById(R.id.terms_of_use);
    }

    @Override
    protected void setUpView() {
        tellTextView.setOnClickListener(this);
        siteTextView.setOnClickListener(this);
        termsofuseTextView.setOnClickListener(this);
        // Stays empty if the package lookup throws, and an empty value hides the version view
        // instead of showing a bare label.
        String versionName = "";
        try {
            versionName = getVersionName();
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(versionName)) {
            // Label, then version name, then the fixed string in parentheses; for example, version
            // name 2.1 gives the label followed by 2.1(151203).
            versionTextView.setText(getString(R.string.aboutUsActivity_version)
                    + versionName + "(" + "151203" + ")");
        } else {
            versionTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.tell:
                // ACTION_CALL places the call to the fixed number directly instead of only opening
                // the dialer, which needs the call-phone permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                        + "5550100")));
                break;
            case R.id.site:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.about_us_url))));
                break;
            case R.id.terms_of_use:
                startActivity(new Intent(CTX, WebViewActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadAndShowData() {

    }

    /**
     * Flags 0 asks for no extra package data; any lookup failure propagates to the caller in
     * setUpView.
     */
    private String getVersionName() throws Exception {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        String version = packInfo.versionName;
        return version;
    }

    /**
     * Its signature fits an XML onClick attribute; it just closes the screen.
     */
    public void back(View v) {
        finish();
    }
}
