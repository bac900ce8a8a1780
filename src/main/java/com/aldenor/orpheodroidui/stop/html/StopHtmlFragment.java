/*
 * Shows a web page in a WebView that is the fragment's whole view, configured from the fragment
 * arguments once the view exists. The StopFragment hooks pause, resume, stop loading or reload
 * that same WebView.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.utils.BrateriaWebClient;

/**
 * The "Poi HTML" screen: the page at ARG_URL, titled ARG_TITLE. With
 * ARG_ENABLE_INTERNAL_NAVIGATION its web links are left to the page's client, else they open
 * outside the app.
 */
public class StopHtmlFragment extends StopFragment {

    public static final String ARG_URL = "ARG_URL";
    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_ENABLE_INTERNAL_NAVIGATION = "ARG_ENABLE_INTERNAL_NAVIGATION";

    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.stop_html, container, false);
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments are treated as an empty Bundle, so no title is set and no page loads.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();

        boolean internalNavigation = arguments.getBoolean(ARG_ENABLE_INTERNAL_NAVIGATION, false);
        // BrateriaWebClient receives the flag negated and as is, so its two arguments are always
        // opposite.
        webView.setWebViewClient(new BrateriaWebClient(!internalNavigation, internalNavigation));

        String title = arguments.getString(ARG_TITLE);
        if (title != null) {
            // The title goes on the activity and also, when the stop activity listener exposes
            // one, on its own action bar.
            requireActivity().setTitle(title);
            if (stopActivityListener != null && stopActivityListener.getBrateriaActionBar() != null) {
                stopActivityListener.getBrateriaActionBar().setTitle(title);
            }
        }

        String url = arguments.getString(ARG_URL);
        // Without ARG_URL the WebView stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void pause() {
        webView.onPause();
    }

    @Override
    public void resume() {
        webView.onResume();
    }

    @Override
    public void clear() {
        webView.stopLoading();
    }

    @Override
    public void refresh() {
        webView.reload();
    }

    @Override
    public int preferredScreenOrientation() {
        // Follows the sensor in all four orientations unless the user has locked rotation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }
}
