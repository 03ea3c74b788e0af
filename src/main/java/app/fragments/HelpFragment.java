/*
 * Shows the help site in a WebView and lets its pages place a support call. onCreate installs a
 * back handler that walks the WebView history. onCreateView sets up cookies, JavaScript, link
 * routing and a progress dialog, then loads the help page. Page script calls
 * CallBridge.callSupport, which stores the number and then either dials or asks for CALL_PHONE
 * through permissionLauncher; a grant there also ends in dialPhone.
 */
package app.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import app.data.AssetRegistry;
import app.data.ServerClient;
import common.web.CookieUtils;

/**
 * Fragment that shows the help pages in a WebView
 */
public class HelpFragment extends Fragment {
    public Context context;
    public WebView webView;
    public ProgressDialog progressDialog;
    public ActivityResultLauncher<String> permissionLauncher;
    /**
     * Last number requested by the page, kept so the permission callback, which receives only a
     * Boolean, can still dial it.
     */
    public String phoneNumber;

    public OnBackPressedCallback backCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack();
                else {
                    // The callback is turned off before back is dispatched again; otherwise the
                    // dispatcher would hand the press straight back to this callback and the
                    // activity would never leave the page.
                    setEnabled(false);//Disable callback
                    requireActivity().onBackPressed();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments' menus, so the help screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        context = requireActivity();
        SharedPreferences prefs = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Processing");
        // Shown before loading starts and dismissed by onPageFinished below.
        progressDialog.show();
        webView = (WebView) inflater.inflate(R.layout.fragment_help, container, false);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 third-party cookies must be allowed per WebView; older versions only have
        // the global accept switch used in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        // Runs before loadUrl, so anything it sets on the cookie manager is in place for the first
        // request.
        CookieUtils.applyCookies(prefs, cookieManager);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Exposes CallBridge to page script under the name Android; only its @JavascriptInterface
        // methods are callable, and it relies on JavaScript being enabled above.
        webView.addJavascriptInterface(new CallBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }

            public final boolean handleUrl(String url) {
                // Every mailto: link, and any URL outside the help site, opens in an
                // external app; returning true stops the WebView from loading it.
                if (url.startsWith("mailto:") || !url.startsWith(ServerClient.url(context, "https://tracking-help.example/"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            // Both overloads route to handleUrl: newer API levels call the WebResourceRequest form
            // and older ones call the String form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // The start page is built through ServerClient.url from the same base that handleUrl
        // checks, so links within the help site stay in the WebView.
        webView.loadUrl(ServerClient.url(context, "https://tracking-help.example/help/android/"));
        // The contract reports whether CALL_PHONE was granted. A grant dials the stored
        // phoneNumber, and a denial explains in a snackbar why nothing happened.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        boolean isGranted = result;
                        if (isGranted) {
                            dialPhone(HelpFragment.this);
                        } else {
                            Snackbar.make(webView, "Permission is required to call", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
        return webView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The back callback is dropped together with the view, so back presses stop consulting
        // this WebView.
        backCallback.remove();
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE granted on API 23+, so callers check that
     * first. A null phoneNumber is filled from AssetRegistry's supportPhone and kept for later
     * calls.
     */
    public static void dialPhone(HelpFragment helpFragment) {
        if (helpFragment.phoneNumber == null) {
            helpFragment.phoneNumber = String.valueOf(AssetRegistry.getInstance().supportPhone);
        }
        helpFragment.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + helpFragment.phoneNumber)));
    }

    /**
     * Its methods are invoked from page JavaScript on a WebView background thread, not on the main
     * thread.
     */
    public class CallBridge {
        @JavascriptInterface
        public void callSupport(final String phoneNumber) {
            // A missing number from script is ignored rather than falling back to the support
            // number.
            if (phoneNumber == null) {
                return;
            }
            HelpFragment.this.phoneNumber = phoneNumber;
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Below API 23, CALL_PHONE is granted at install time, so the call goes
                    // straight through.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(Manifest.permission.CALL_PHONE, null);
                        } else {
                            dialPhone(HelpFragment.this);
                        }
                    } else {
                        dialPhone(HelpFragment.this);
                    }
                }
            });
        }
    }
}
