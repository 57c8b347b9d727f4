/*
 * Holds a web view for a web-view section: onCreateView builds and hides it, setup loads a url
 * into it, and show and hide switch its visibility. setup, show and hide all use the view made in
 * onCreateView, so they must come after it; called earlier, they meet a null mWebView.
 */
package nz.co.valdavio.regionals.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nz.co.valdavio.regionals.R;

/**
 * Shows a web-view section's page. The panel stays hidden until show() is called.
 */
public class RegContactFragment extends Fragment
{
	private WebView mWebView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.reg_contacts_fragment, null);

		mWebView = (WebView) view.findViewById(R.id.webview);
		// Links open in the panel itself rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		hide();

		return view;
	}

	public void setup(String url)
	{
		mWebView.loadUrl(url);
	}

	public void show()
	{
		mWebView.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		// GONE also gives up the space the view took in the layout, unlike INVISIBLE.
		mWebView.setVisibility(View.GONE);
	}
}
