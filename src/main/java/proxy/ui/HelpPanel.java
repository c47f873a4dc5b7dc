/*
 * Panel holding a title and a subtitle text view on top of ServiceController's context, view and
 * handler.
 */
package proxy.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

// 插件帮助 / 安装提示面板
public final class HelpPanel extends ServiceController
{
    public TextView titleText;
    public TextView subText;

    public HelpPanel(Context context, View view)
    {
        super(context, view);
    }
}
