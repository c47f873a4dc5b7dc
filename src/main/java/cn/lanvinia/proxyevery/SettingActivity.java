/*
 * Shows the settings layout under its own toolbar. Window insets on the toolbar are handled by a
 * FeatureProvider, and clicks on the back button go to a ListenerWrapper built with this activity.
 */
package cn.lanvinia.proxyevery;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import base.BaseActivity;

import app.delegate.FeatureProvider;

import listeners.ListenerWrapper;

public class SettingActivity extends BaseActivity {
    public ImageView backButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        this.backButton = findViewById(R.id.settings_left_button);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new FeatureProvider(9));
        setToolbar(toolbar);

        this.backButton.setOnClickListener(new ListenerWrapper(1,this));
    }
}
