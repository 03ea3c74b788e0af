/*
 * Shows the service's reports page in a WebView and saves the reports the page hands back as
 * base64 data. Session cookies from shared preferences are loaded before the first page request,
 * links that leave the service site go to external apps, and Back steps through the WebView
 * history before leaving the screen. The page calls the JsInterface bridge, named Android, to show
 * alerts or save a file. A save runs on the bridge's thread and posts its UI work to the activity:
 * the shared progressDialog is shown, then hidden by HideDialogRunnable, and a dialog offers
 * OpenFileListener, OpenDirectoryListener and ShareListener on the saved file.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.data.LabelPair;
import app.data.ServerClient;

import common.web.CookieUtils;

import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;
import com.renretia.gps.activities.FilesExplorerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class ReportsFragment extends Fragment
{
    /**
     * Set in onCreateView and read by the bridge, the URL handler and the dialog listeners, so
     * none of them may run before the view is created.
     */
    public Context context;
    public WebView webView;
    /**
     * One dialog serves both page loads and file saves; it is shown when loading starts and hidden
     * by onPageFinished or after a save.
     */
    public ProgressDialog progressDialog;
    public OnBackPressedCallback backPressCallback;
    
    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        
        // Registered with this fragment as lifecycle owner, so it only receives Back presses while
        // the fragment is at least started.
        backPressCallback = new OnBackPressedCallback (true)
        {
            @Override
            public void handleOnBackPressed ()
            {
                if (webView.canGoBack ())
                {
                    webView.goBack ();
                    return;
                }
                
                // Disabling this callback first makes the re-dispatched Back skip it and reach the
                // activity's default handling instead of looping back here.
                setEnabled (false);
                requireActivity ().onBackPressed ();
            }
        };
        
        requireActivity ().getOnBackPressedDispatcher ()
                .addCallback (this, backPressCallback);
    }
    
    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu (true);
        SharedPreferences sharedPreferences;
        context = requireActivity ();
        sharedPreferences = context.getSharedPreferences ("RenreTia", Context.MODE_PRIVATE);
        
        progressDialog = new ProgressDialog (context);
        progressDialog.setMessage ("Processing");
        progressDialog.show ();
        webView = (WebView) inflater.inflate (R.layout.fragment_reports, container, false);
        
        CookieManager cookieManager = CookieManager.getInstance ();
        // From API 21, third-party cookie permission is set per WebView; older versions only have
        // the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance ().setAcceptThirdPartyCookies (webView, true);
        }
        else
        {
            CookieManager.getInstance ().setAcceptCookie (true);
        }
        // Stored cookies go into the WebView cookie store before the loadUrl call below, so the
        // first reports request carries them.
        CookieUtils.loadCookies (sharedPreferences, cookieManager);
        
        WebSettings settings = webView.getSettings ();
        settings.setJavaScriptEnabled (true);
        settings.setBuiltInZoomControls (true);
        // Page scripts reach JsInterface as the global object Android, for example
        // Android.saveFile(name, data).
        webView.addJavascriptInterface (new JsInterface (context), "Android");
        webView.setWebViewClient (new WebViewClient ()
        {
            @Override
            public void onPageFinished (WebView view, String url)
            {
                progressDialog.hide ();
            }
            
            // Links outside the service site are handed to an external app
            public final boolean handleUrl (String url)
            {
                try
                {
                    // Any URL outside the service base goes to an ACTION_VIEW intent, and
                    // returning true stops the WebView from loading it; URLs under the base return
                    // false and load in place.
                    if (! url.startsWith (ServerClient.url (context, "https://tracker-service.example/")))
                    {
                        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
                        startActivity (intent);
                        return true;
                    }
                }
                catch (Exception ex)
                {
                    // A failure here, such as no app for the intent, falls through to false so the
                    // WebView tries the URL itself; failures on pdf data URLs are not logged.
                    if (! url.startsWith ("data:application/pdf"))
                    {
                        Log.w ("ReportsFragment", "Error loading " + url, ex);
                    }
                }
                return false;
            }
            
            // Newer WebView versions call this request variant and older ones call the string
            // variant; both share handleUrl.
            @TargetApi (24)
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
            {
                return handleUrl (request.getUrl ().toString ());
            }
            
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                return handleUrl (url);
            }
        });
        
        webView.setWebChromeClient (new WebChromeClient ());
        webView.loadUrl (ServerClient.url (context, "https://tracker-service.example/reports/android/"));
        
        return webView;
    }
    
    @Override
    public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        menu.clear ();
        inflater.inflate (R.menu.menu_fragment_reports, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item)
    {
        if (item.getItemId () == R.id.reports_dir_open)
        {
            String currentDirPath = ServerClient.getDocumentsDir (context).getPath ();
            Intent intent = new Intent (context, FilesExplorerActivity.class);
            intent.putExtra ("dir_path", currentDirPath);
            context.startActivity (intent);
        }
        
        return super.onOptionsItemSelected (item);
    }
    
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView ();
        // Removing the callback with the view stops Back from reaching handleOnBackPressed, which
        // uses webView, once the view is gone.
        backPressCallback.remove ();
    }
    
    @SuppressWarnings ({"unused", "RedundantSuppression"})
    public class JsInterface
    {
        public Context context;
        
        public JsInterface (Context context)
        {
            this.context = context;
        }
        
        @JavascriptInterface
        public void alert (final String message)
        {
            if (message != null)
            {
                // Bridge methods run on a WebView background thread, so the dialog has to be built
                // on the UI thread.
                requireActivity ().runOnUiThread (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        new AlertDialog.Builder (context)
                                .setMessage (message)
                                .setPositiveButton ("OK", null)
                                .show ();
                    }
                });
            }
        }
        
        @JavascriptInterface
        @TargetApi (Build.VERSION_CODES.KITKAT)
        @SuppressWarnings ("SpellCheckingInspection")
        public void saveFile (String filename, String data)
        {
            // The show is posted, not awaited, so the decode and write below continue on the
            // bridge thread while the dialog appears.
            requireActivity ().runOnUiThread (new Runnable ()
            {
                @Override
                public void run ()
                {
                    progressDialog.show ();
                }
            });
            
            LabelPair savedFile = null;
            String mimeType = FilesExplorerActivity.mimeTypeOf (filename);
            try
            {
                File directory = ServerClient.getDocumentsDir (ReportsFragment.this.context);
                // Creates the documents folder on first use; if it neither exists nor can be made,
                // the save fails with an IOException.
                if (directory.exists () || directory.mkdirs ())
                {
                    String parentPath = directory.getPath () + File.separator;
                    String filePath = parentPath + filename;
                    // Canonical paths resolve .. segments and links, so a name like ../other.pdf
                    // lands outside the folder and is refused. The trailing separator stops a
                    // sibling folder such as Docs2 from matching a base of Docs.
                    String basePath = directory.getCanonicalPath ();
                    if (! basePath.endsWith (File.separator))
                    {
                        basePath = basePath + File.separator;
                    }
                    if (! new File (filePath).getCanonicalPath ().startsWith (basePath))
                    {
                        throw new IOException ("Invalid file name: " + filename);
                    }
                    // Drops a data URL prefix up to the first comma, so
                    // data:application/pdf;base64,<payload> keeps only <payload>. With no comma,
                    // indexOf gives -1 and the whole string is decoded.
                    data = data.substring (data.indexOf (',') + 1);
                    byte[] bytes = Base64.decode (data, Base64.DEFAULT);
                    FileOutputStream fos = new FileOutputStream (filePath, false);
                    fos.write (bytes);
                    fos.flush ();
                    fos.close ();
                    // Stays null on any failure, including bad base64 from Base64.decode, and the
                    // result step then shows a snackbar.
                    savedFile = new LabelPair (parentPath, filePath);
                }
                else
                {
                    throw new IOException ("Could not get storage directory");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace ();
            }
            
            // Hiding and reporting are two separate posted tasks; they run on the UI thread in the
            // order posted, after the show posted above.
            requireActivity ().runOnUiThread (new HideDialogRunnable (ReportsFragment.this));
            final LabelPair saved = savedFile;
            requireActivity ().runOnUiThread (new Runnable ()
            {
                @Override
                public void run ()
                {
                    if (saved != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder (requireActivity ());
                        builder.setTitle ("Report Saved");
                        builder.setMessage ("Report downloaded at " + saved.code);
                        builder.setPositiveButton ("Open file", new OpenFileListener (ReportsFragment.this, saved, mimeType));
                        builder.setNegativeButton ("Open directory", new OpenDirectoryListener (ReportsFragment.this, saved));
                        builder.setNeutralButton ("Share", new ShareListener (ReportsFragment.this, saved, mimeType));
                        builder.create ().show ();
                    }
                    else
                    {
                        Snackbar.make (webView, "Failed to save file", Snackbar.LENGTH_LONG).show ();
                    }
                }
            });
        }
    }
}
