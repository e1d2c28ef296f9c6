/*
 * Displays an advertisement page in an expandable panel that shares its setup with the dialog
 * view. The ad's URL loads into a WebView when a connection exists; otherwise the page is hidden
 * and a tappable error message shows instead. The error text and refresh control both retry the
 * load using the URL saved at construction. Tapped links are sent to an external app. That, like
 * the close icon, reports to the listener passed to setExpandAdViewClickListener.
 */
package com.quadeno.labankey.ads.displayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.adlog.AdUtils;

public class ExpandableAdsView extends RelativeLayout implements android.view.View.OnClickListener {

    private static final boolean ALLOW_ZOOM = false;

    private WebView mWebView;
    private TextView mNetWorkErrorView;
    private View mCloseView;
    private View mRefreshAdView;
    private String mCurrentUserSettingLanguage;

    private Context mContext;
    /**
     * Saved so a retry can reload the page after the Advertisement is gone.
     */
    private String mAdUrl;
    /**
     * Stays null until setExpandAdViewClickListener runs, and close events are ignored until then.
     */
    private ExpandableAdOnClickListener mListener;

    /**
     * Leaves the layout uninflated, so all view fields are null after this constructor.
     */
    public ExpandableAdsView(Context context) {
        super(context);
    }

    public ExpandableAdsView(Context context, Advertisement ad) {
        this(context, null, ad);
    }

    public ExpandableAdsView(Context context, AttributeSet attrs, Advertisement ad) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View inflateView = inflater.inflate(R.layout.expandable_advertisement_layout, this, true);
        mContext = context;

        mWebView = (WebView) inflateView.findViewById(R.id.expandWebView);
        mNetWorkErrorView = (TextView) inflateView.findViewById(R.id.networkError);
        mRefreshAdView = inflateView.findViewById(R.id.refreshAd);
        mAdUrl = ad.getUrl();

        // Connected, the refresh control is hidden and the page loads. Disconnected, the WebView
        // is hidden and the refresh control and message remain for the user to retry.
        if (NetworkUtils.isNetworkConnected(context)) {
            mRefreshAdView.setVisibility(View.GONE);
            mWebView.loadUrl(mAdUrl);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            mWebView.setVisibility(View.GONE);
            // The language preference chooses between the Vietnamese and default message,
            // defaulting to Vietnamese when unset.
            mCurrentUserSettingLanguage = prefs.getString("pref_user_settings_language", "vi");
            if ("vi".equals(mCurrentUserSettingLanguage)) {
                mNetWorkErrorView.setText(getResources().getString(R.string.ad_network_connection_problem_vi));
            } else {
                mNetWorkErrorView.setText(getResources().getString(R.string.ad_network_connection_problem));
            }
        }

        // Zoom controls are disabled, cache and history are wiped, and the page is laid out on a
        // wide viewport scaled to fit.
        mWebView.getSettings().setBuiltInZoomControls(ALLOW_ZOOM);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Routes link taps to MyWebViewClient so they leave the panel instead of loading in place.
        mWebView.setWebViewClient(new MyWebViewClient());
        // Searches this layout, which already holds the inflated children because inflate attached
        // them to this.
        mCloseView = findViewById(R.id.closeAd);
        mCloseView.setOnClickListener(this);
        mRefreshAdView.setOnClickListener(this);
        mNetWorkErrorView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closeAd) {
            onCloseExpandAdView();
        } else if (id == R.id.refreshAd || id == R.id.networkError) {
            reLoadAdUrl();
        }
    }

    /**
     * Acts only with a connection; otherwise the tap is ignored and the error remains.
     */
    private void reLoadAdUrl() {
        if (NetworkUtils.isNetworkConnected(mContext)) {
            mRefreshAdView.setVisibility(GONE);
            mWebView.setVisibility(VISIBLE);
            mWebView.loadUrl(mAdUrl);
        }
    }

    private void onCloseExpandAdView() {
        if (null != mListener) {
            mListener.onCloseIconClicked();
        }
    }

    public void setExpandAdViewClickListener(ExpandableAdOnClickListener listener) {
        mListener = listener;
    }

    public interface ExpandableAdOnClickListener {
        public void onCloseIconClicked();
    }

    private class MyWebViewClient extends WebViewClient {
        // Links clicked inside the ad open in an external app and close the view
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each path returns true, so the WebView never opens the link itself. An exception
            // skips the close callback, leaving the panel open.
            try {
                Uri uri = Uri.parse(url);
                AdUtils.forwardToExternalApp(mContext, uri);
                onCloseExpandAdView();
            } catch (Exception e) {
                return true;
            }
            return true;
        }
    }
}
