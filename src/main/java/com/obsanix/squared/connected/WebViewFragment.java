package com.obsanix.squared.connected;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

/**
 * Shows a page inside the tab. ContentType "url" loads currentURL, "html" shows currentURL as the
 * HTML text it is, and "studentsystemurl" loads the URL with the school, the user and the student
 * (adno) added. The action-bar title is URL_Name.
 */
public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_layout, container, false);
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the view instead of in a browser
        webView.setWebViewClient(new WebViewClient());

        Bundle args = requireArguments();
        String url = args.getString("currentURL", "");
        String contentType = args.getString("ContentType", "url");
        if (contentType.equals("html")) {
            webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        } else if (contentType.equals("studentsystemurl")) {
            DataBaseManager dataBase = DataBaseManager.getInstance(requireActivity());
            webView.loadUrl(url + "?id=" + dataBase.getCurrentID() + "&userid=" + dataBase.getUserID()
                    + "&adno=" + args.getString("adno", ""));
        } else {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateActionBar actionBar = new UpdateActionBar(getActivity());
        actionBar.hideMenu();
        String title = requireArguments().getString("URL_Name");
        if (title != null) actionBar.setTitle(title);
    }
}
