package de.bralefen.svibe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.bralefen.svibe.model.ArticleMarkupBuilder;

public class ImprintActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imprint);

        getActionBar().setHomeButtonEnabled(true);

        mWebView = (WebView) findViewById(R.id.web_view);

        mWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Prüfe, ob die App auf "Opt-out" reagieren soll:

                if ((url != null) && url.contains("optout")) {

                    // Setzt Opt-out-Flag.
                    GoogleAnalytics.getInstance(ImprintActivity.this).setAppOptOut(true);

                    // Zeige Bestätigungsnachricht.

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ImprintActivity.this);
                    builder.setMessage("Sie haben der Nutzung von Google Analytics widersprochen. Es werden keine weiteren Daten in dieser App erhoben.");
                    builder.setTitle("Bestätigung");
                    builder.setNeutralButton("OK", null);
                    builder.show();

                    // Wir haben das overrideUrl verarbeitet.
                    return true;
                }

                // Überprüfe ob die Link auf eine HTTP-URL verweisen
                else if ((url != null) && url.startsWith("http://")) {
                    String newUrl = url.replace("m.daily-news", "www.daily-news");
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    context.startActivity(intent);

                    // Wir haben das overrideUrl verarbeitet.
                    return true;
                }

                // Sonst machen wir mit der ursprüngliche Browserlogik weiter.
                else {
                    return false;
                }
            }
        });

        // The base URL is empty and the history URL is null. The markup is rebuilt from this
        // context on each onCreate.
        mWebView.loadDataWithBaseURL("", ArticleMarkupBuilder.imprintMarkup(this), "text/html", "utf-8", null);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {
                Intent overviewIntent = new Intent(this, MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
                // forward and the activities above it, including this one, are finished instead of
                // a second copy being stacked.
                overviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(overviewIntent);
            }
            // This return sits outside the case braces but still ends the home case, so control
            // does not fall through to default.
            return true;

            default:
                return false;

        }

    }
}
