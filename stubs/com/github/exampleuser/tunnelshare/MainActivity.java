/*
 * Stand-in for the companion VPN app's screen (see MainService): it answers RESULT_OK with its
 * registry binder in the Bundle extra "binder".
 */
package com.github.exampleuser.tunnelshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle binder = new Bundle();
        binder.putBinder("binder", MainService.REGISTER);
        setResult(RESULT_OK, new Intent().putExtra("binder", binder));
        finish();
    }
}
