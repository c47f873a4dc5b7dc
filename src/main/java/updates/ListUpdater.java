package updates;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import cn.lanvinia.proxyevery.MainFragment;

import java.util.ArrayList;

/**
 * Kind 7 (the only one): adds each native ad of the list, once, to the end of the main screen's
 * list.
 */
public final class ListUpdater implements Runnable {
    public final MainFragment fragment;
    public final ArrayList ads;

    public ListUpdater(int kind, MainFragment fragment, ArrayList ads) {
        this.fragment = fragment;
        this.ads = ads;
    }

    @Override
    public final void run() {
        for (Object ad : ads) {
            if (fragment.contentLayout.findViewWithTag(ad) == null) {
                TemplateView view = new TemplateView(fragment.getContext(), null);
                view.setTag(ad);
                view.setNativeAd((NativeAd) ad);
                fragment.contentLayout.addView(view);
            }
        }
    }
}
