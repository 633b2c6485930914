package it.melleren.loquis;

import android.os.Bundle;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import it.melleren.loquis.databinding.ActivityWebBinding;

/**
 * Shows one web page (terms, FAQ, privacy) whose address comes in the "url" extra.
 */
public class WebActivity extends AppCompatActivity {

    ActivityWebBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityWebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A WebViewClient keeps links inside this screen instead of handing them to a browser.
        binding.webview.setWebViewClient(new WebViewClient());
        // Callers always pass "url" in a Bundle; without it the page stays blank.
        Bundle extras = getIntent().getExtras();
        String url = extras != null ? extras.getString("url") : null;
        if (url != null) {
            binding.webview.loadUrl(url);
        }
    }
}
