/*
 * Launch screen that shows a full-screen native ad with a skip countdown, waits for an app-open
 * ad, or moves straight on, chosen by AdLayoutMode.getInterstitialMode(). Mode 2 uses a native ad
 * on a hot launch or when MainApp asks for one; mode 3 uses an open ad when MainApp.shouldShowAd()
 * agrees. openRequestTimer waits for a native ad to arrive, skipCountdownTimer drives the skip
 * label, and cancelTimers stops both. proceedToMain finishes the screen, starts MainActivity only
 * on a cold launch, and defers that while the activity is paused.
 */
package cn.lanvinia.proxyevery;

import adconfig.AdLayoutMode;

import autostart.AutoStartScheduler;

import base.BaseActivity;

import app.callbacks.ActivityPostTask;
import app.callbacks.ActivityValuesTask;

import compat.WindowHelper;

import tasks.IndexedRunnable;

import events.ServerStateChangedEvent;

import listeners.ListenerWrapper;

import ads.NativeAdLoader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class StartActivity extends BaseActivity {
    public TemplateView adTemplateView;
    public Timer openRequestTimer;
    public Timer skipCountdownTimer;
    public TextView countdownText;
    public NativeAd nativeAd;
    public static final int defaultZero = 0;

    /**
     * Read from the "HotFlag" extra. A hot launch never starts MainActivity; it only finishes this
     * screen.
     */
    public boolean hotLaunch = false;
    /**
     * Set when proceedToMain runs while paused on a cold launch; onResume then calls proceedToMain
     * again.
     */
    public boolean pendingFinish = false;
    public boolean resumed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        hotLaunch = (intent != null && intent.getBooleanExtra("HotFlag",false));

        // disable AUTOSTART on the App startup
        AutoStartScheduler.INSTANCE.enabled = false;

        EventBus.getDefault().register(this);

        boolean showNativeAd = false;
        boolean showOpenAd = false;

        // The mode checks exclude each other, so at most one of the two flags can be true.
        if(AdLayoutMode.getInterstitialMode() == 2){
            showNativeAd =  hotLaunch
                    || MainApp.instance.showAdOnStart;
        }

        if(AdLayoutMode.getInterstitialMode() == 3){
            showOpenAd = MainApp.instance.shouldShowAd();
        }

        if (showNativeAd
                || showOpenAd) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                WindowHelper.applyLayoutParams(attributes);
                getWindow().setAttributes(attributes);
            }

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

            // The ad layout is set only when an ad is to be shown. Otherwise countdownText and
            // adTemplateView stay null, which the later branches never touch.
            setContentView(R.layout.ading);

            countdownText = findViewById(R.id.ad_count_down_text);

            // Hidden.
            countdownText.setVisibility(View.INVISIBLE);

            adTemplateView = findViewById(R.id.ad_placeholder);
        }

        // Start activity logic.
        if (showNativeAd) {
            NativeAdLoader loader = NativeAdLoader.INSTANCE;
            if (!loader.isLoading()) {
                loader.loadNativeAds();
            }

            // polling native Ad
            nativeAd = loader.pollNativeAd();

            if (nativeAd == null) {
                if(openRequestTimer  == null) {
                    // A one-element array lets the timer task update the elapsed seconds; it
                    // starts at 0.
                    int[] secondArray = {defaultZero};

                    int openRequestSecond = 3;
                    JSONObject parameter = AdLayoutMode.parameter;
                    if (parameter != null) {
                        // Example: a missing key gives 0 and falls back to 3, 15 also falls back
                        // to 3, and 5 is kept. The default 3 is used as well when parameter is
                        // null.
                        openRequestSecond = parameter.optInt("start_open_request_second");
                        if (openRequestSecond < 1 || openRequestSecond > 10) {
                            openRequestSecond = 3;
                        }
                    }

                    openRequestTimer = new Timer();
                    // First tick after 1 s, then every 1 s, with the counter and the limit passed
                    // to the task.
                    openRequestTimer.schedule(new ActivityPostTask(this,secondArray,openRequestSecond), 1000, 1000);
                }
            } else {
                showNativeAd();
            }

            countdownText.setOnClickListener(new ListenerWrapper(2,this));
        } else {
            if (showOpenAd) {
                // The open-ad path defers IndexedRunnable 13 by 1 s on the app-wide handler.
                MainApp.mainHandler.postDelayed(new IndexedRunnable(13,this),
                        1000L);
            } else {
                // No ad to show: stop any timers, start MainActivity unless this is a hot launch,
                // then finish.
                cancelTimers();

                Intent main = null;

                if (!hotLaunch){
                    main = new Intent(this,MainActivity.class);

                    startActivity(main);
                }

                finish();
            }
        }

        // reset
        MainApp.instance.showAdOnStart = false;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        cancelTimers();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateChangedEvent e){
        // Once an ad is shown, later events are ignored; otherwise the event triggers one poll,
        // and an empty poll moves on without an ad.
        if (nativeAd != null) {
            // Do not prepare again.
            return;
        }

        // Native ads
        nativeAd = NativeAdLoader.INSTANCE.pollNativeAd();
        if (nativeAd == null) {
            proceedToMain();
            return;
        }

        // Display immediately.
        showNativeAd();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable the back key.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        resumed = true;

        if(pendingFinish){
            proceedToMain();
        }
    }

    /**
     * Example: resumed on a cold launch starts MainActivity and finishes; paused on a hot launch
     * just finishes; paused on a cold launch sets pendingFinish for onResume.
     */
    public final void proceedToMain() {
        cancelTimers();

        if (resumed) {
            // Open main app.
            Intent main = null;

            if (!hotLaunch) {
                main = new Intent(this, MainActivity.class);
                startActivity(main);
            }

            finish();
        } else {
            if(hotLaunch){
                finish();
            }else {
                // the App maybe not show for user
                pendingFinish = true;
            }
        }
    }

    public final void showCountdown(int second) {
        String text = this.getResources().getString(R.string.jump_start_ad);
        // Example: 3 with the label string gives "3S " followed by the label.
        countdownText.setText(second + "S " + text);
    }

    public final void showNativeAd() {
        // Stop timer.
        if (openRequestTimer != null) {
            openRequestTimer.cancel();
            openRequestTimer = null;
        }

        // Terminated by user.
        if (isFinishing()) return;

        // Show ad.
        adTemplateView.setVisibility(View.VISIBLE);
        adTemplateView.setNativeAd(nativeAd);

        // Show skip.
        countdownText.setVisibility(View.VISIBLE);

        // Start countdown
        int skipSecond = 4;

        JSONObject parameter = AdLayoutMode.parameter;
        if (parameter != null) {
            skipSecond = parameter.optInt("start_open_skip_second");
            // Allowed range 1..60 seconds. A missing key gives 0 and falls back to 3; the default
            // 4 applies only when parameter is null.
            if (skipSecond < 1 || skipSecond >= 61) {
                skipSecond = 3;
            }
        }

        int[] secondArray = {skipSecond};

        skipCountdownTimer = new Timer();
        // Shows the starting value right away, since the first timer tick comes 1 s later.
        showCountdown(secondArray[0]);

        skipCountdownTimer.schedule(new ActivityValuesTask(this,secondArray), 1000, 1000);
    }

    /**
     * Sets each timer to null after cancelling, so repeated calls from onCreate, proceedToMain and
     * onDestroy are harmless.
     */
    public final void cancelTimers() {
        if (skipCountdownTimer != null) {
            skipCountdownTimer.cancel();
            skipCountdownTimer = null;
        }

        if (openRequestTimer != null) {
            openRequestTimer.cancel();
            openRequestTimer = null;
        }
    }
}
