/*
 * Shows the help screen: inflates its layout, attaches an insets listener to the toolbar before
 * making it the action bar, and wires four buttons to HowClickListener instances that share this
 * activity and differ only by the index 0 to 3.
 */
package cn.lanvinia.proxyevery;

import app.callbacks.HowClickListener;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.delegate.FeatureProvider;

public class HowActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new FeatureProvider(8));
        setSupportActionBar(toolbar);

        findViewById(R.id.web_button).setOnClickListener(new HowClickListener(this, 0));
        findViewById(R.id.btn_setting).setOnClickListener(new HowClickListener(this, 1));
        findViewById(R.id.btn_copy).setOnClickListener(new HowClickListener(this, 2));
        findViewById(R.id.btn_save).setOnClickListener(new HowClickListener(this, 3));
    }
}
