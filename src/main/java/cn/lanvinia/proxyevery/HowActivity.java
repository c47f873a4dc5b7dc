package cn.lanvinia.proxyevery;

import M.I_2;

import app.callbacks.HowClickListener;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.delegate.FeatureProvider;

import f.f_2;

public class HowActivity extends f_2 {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how);
        Toolbar toolbar = findViewById(R.id.toolbar);
        I_2.u(toolbar, new FeatureProvider(8));
        u(toolbar);

        // All four buttons share the HowClickListener type and differ only by the index 0 to 3, so
        // each button needs its own index.
        findViewById(R.id.web_button).setOnClickListener(new HowClickListener(this, 0));
        findViewById(R.id.btn_setting).setOnClickListener(new HowClickListener(this, 1));
        findViewById(R.id.btn_copy).setOnClickListener(new HowClickListener(this, 2));
        findViewById(R.id.btn_save).setOnClickListener(new HowClickListener(this, 3));
    }
}
