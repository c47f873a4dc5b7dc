package com.github.exampleuser.tunnelshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the companion VPN app's screen (see MainService): it takes the network mode and
 * answers RESULT_OK with its registry binder in the Bundle extra "binder".
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.networkMode = getIntent().getIntExtra("networkMode", MainService.networkMode);
        Bundle binder = new Bundle();
        binder.putBinder("binder", MainService.REGISTER);
        setResult(RESULT_OK, new Intent().putExtra("binder", binder));
        finish();
    }
}
