/*
 * Routes a WebView's traffic. Page navigations other than file: URLs go to another app through an
 * ACTION_VIEW intent, and so does a load of one of five exact site root URLs, which is stopped
 * first. Subresource requests to the listed wiki project domains are fetched with a local
 * HttpURLConnection carrying custom headers and returned as a WebResourceResponse. Returning null
 * from the interceptor leaves a request to the WebView's own loader.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class KnowledgeWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
        // compareToIgnoreCase returning 0 is a case-insensitive whole-string match, so only these
        // exact roots with their trailing slash trigger; a deeper path on the same site loads
        // normally.
        if ((url != null)
                && ((url.compareToIgnoreCase("http://www.product-de.example/") == 0)
                || (url.compareToIgnoreCase("http://product-journal.example/") == 0)
                || (url.compareToIgnoreCase("http://www.vendor-de.example/") == 0)
                || (url.compareToIgnoreCase("http://www.product-com.example/") == 0)
                || (url.compareToIgnoreCase("http://www.vendor-com.example/") == 0))) {
            view.stopLoading();
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No app takes the URL.
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        // Each suffix starts with a dot, so only subdomains match; the bare domain, and any URL
        // without a host, fall through to the WebView.
        if ((host == null) || !(host.endsWith(".wikipedia.org")
                || host.endsWith(".wikimedia.org")
                || host.endsWith(".wikidata.org")
                || host.endsWith(".wikinews.org")
                || host.endsWith(".wikivoyage.org")
                || host.endsWith(".wikibooks.org")
                || host.endsWith(".wikiversity.org")
                || host.endsWith(".wikiquote.org")
                || host.endsWith(".wikisource.org")
                || host.endsWith(".wiktionary.org"))) {
            return null;
        }
        try {
            URL url = new URL(uri.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "ExampleVendor-NotesApp-Android/7.14.1 (https://www.vendor-de.example/; info@vendor-de.example)");
            connection.setRequestProperty("Accept", "*/*");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // getResponseCode sends the request. For a status of 400 or more the body comes from
            // getErrorStream, which may be null, and then the WebView loads the request itself.
            int statusCode = connection.getResponseCode();
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                return null;
            }
            // These defaults apply when no Content-Type header arrives. A header of "text/html;
            // charset=UTF-8" gives mimeType "text/html" and encoding "utf-8", since parameters are
            // lowercased before the charset= prefix is cut off.
            String mimeType = "application/javascript";
            String encoding = "utf-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                String[] parts = contentType.split(";");
                mimeType = parts[0].trim();
                for (int index = 1; index < parts.length; index++) {
                    String param = parts[index].trim().toLowerCase();
                    if (param.startsWith("charset=")) {
                        encoding = param.substring(8);
                    }
                }
            }
            String reasonPhrase = connection.getResponseMessage();
            // setStatusCodeAndReasonPhrase does not accept an empty phrase, so a missing one is
            // replaced by OK or Error, chosen from the status.
            if (reasonPhrase == null || reasonPhrase.isEmpty()) {
                reasonPhrase = statusCode < 400 ? "OK" : "Error";
            }
            WebResourceResponse response = new WebResourceResponse(mimeType, encoding, stream);
            response.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
            return response;
        } catch (Exception e) {
            // Any failure, such as a timeout after 8000 ms or a malformed URL, returns null so the
            // WebView falls back to its own load.
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL returns false and leaves loading to the WebView; regionMatches ignores case,
        // so FILE: also stays in the view.
        if (url != null) {
            // file: URLs stay in the WebView. Everything else opens externally, and returning true
            // cancels the in-view load, also when no app takes the link.
            if (url.regionMatches(true, 0, "file:", 0, 5)) {
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No app takes the link's scheme; the page stays as it is.
            }
            return true;
        } else {
            return false;
        }
    }
}
