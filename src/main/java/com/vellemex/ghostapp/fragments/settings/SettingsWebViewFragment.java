/*
 * Shows a web page inside the settings screen and sends every link tapped on it out of the
 * WebView. The URL must be handed in through setUrl before the view is created, because
 * onCreateView inflates the layout and initViews loads that URL at once. Links containing the
 * contact fragment open a support email draft. All other links go to an external app through an
 * ACTION_VIEW intent, and the progress bar is hidden once a page finishes loading.
 */
package com.vellemex.ghostapp.fragments.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.vellemex.ghostapp.R;
import com.vellemex.ghostapp.controllers.ApplicationController;
import com.vellemex.ghostapp.sdk.GhostmailException;
import com.vellemex.ghostapp.sdk.Kryptos;

public class SettingsWebViewFragment extends BaseSettingsFragment {

    private static final String LOG_TAG = SettingsWebViewFragment.class.getSimpleName();

    /**
     * Matched as a substring, so any tapped URL that contains this fragment anywhere opens the
     * support email draft instead of an external app.
     */
    private static final String CONTACT_US_ACTION = "#get-in-touch";

    private String url = null;

    @Override
    void updateViews() {
    }

    @Override
    void saveSettingsToLocalStorage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_settings_about_details, container, false);
        initViews(mainView);
        return mainView;
    }

    /**
     * The URL is read only when the view is created, so calling this afterwards does not reload
     * the page.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    private void initViews(View mainView) {
        final ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        final WebView webView = (WebView) mainView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(CONTACT_US_ACTION)) {
                    try {
                        ApplicationController.getInstance().getEmailManager().composeSupportEmail(getActivity());
                    } catch (GhostmailException ex) {
                        Kryptos.loge(LOG_TAG, "Error: " + ex.getMessage(), ex);
                    }
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                // Returning true stops the WebView from navigating itself, so the shown page stays
                // in place whichever branch ran.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

}
