package app.delegate;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets listener of the screens' toolbars, selected by type.
 */
public class FeatureProvider implements OnApplyWindowInsetsListener {
    public final int type;

    public FeatureProvider(int type) {
        this.type = type;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Both branches take the top system-window inset as the top padding. Left, right and
        // bottom padding are kept, and the insets are returned unchanged.
        switch (this.type) {
            case 8:
                Insets insetsCompat = insets.getSystemWindowInsets();
                v.setPadding(v.getPaddingLeft(), insetsCompat.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            default:
                Insets insets1 = insets.getSystemWindowInsets();
                v.setPadding(v.getPaddingLeft(), insets1.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
        }
    }
}
