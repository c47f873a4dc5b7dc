/*
 * Fills one proxy panel's address line and traffic lines. Each show*Info method joins the device's
 * local addresses from ProxyUtils.getIpAddresses(), replaces them with the stored listen address
 * when that differs from the default, and formats the result with the stored or default port. Each
 * update*Traffic method reads one ProxyStatus counter and shows or hides the details. The three
 * pairs differ only in preference keys, default port and counter key: server info pairs with
 * ssKey, HTTP with httpKey and SOCKS with s5Key.
 */
package proxy.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.callbacks.ProxyUtils;
import app.proxy.TrafficCounter;
import app.proxy.status.ProxyStatus;
import prefs.PreferenceHelper;
import cn.lanvinia.proxyevery.R;

import java.util.ArrayList;

// 代理面板：Shadowsocks / HTTP / SOCKS 的地址信息与流量显示
public final class ProxyPanel extends ServiceController
{
    public Switch toggle;
    public TextView statusText;
    public TextView trafficText;
    public TextView speedText;
    public LinearLayout detailLayout;
    /**
     * Reset to false by mode 1 of ProxyPanelTask, ProxyPanelRefresh and MainPanelTask after the
     * keep-screen-on update.
     */
    public boolean updating;

    public void showServerInfo()
    {
        ArrayList<String> IPAddressList = ProxyUtils.getIpAddresses();
        StringBuilder localIPAddresses = new StringBuilder();
        if (IPAddressList.size() > 0) 
        {
            localIPAddresses.append(IPAddressList.get(0));
        }

        if (IPAddressList.size() > 1)
        {
            for (int i = 1; i < IPAddressList.size(); i++) 
            {
                localIPAddresses.append(" ");
                localIPAddresses.append(IPAddressList.get(i));
            }
        }

        String ipAddress = PreferenceHelper.getString(context, "ipAddress", context.getString(R.string.def_ip_address));
        String port = PreferenceHelper.getString(context, "port", context.getString(R.string.def_port));
        
        // A stored port that is empty, not only a missing one, falls back to def_port.
        if (TextUtils.isEmpty(port))
        {
            port = context.getString(R.string.def_port);
        }

        String encryption = PreferenceHelper.getString(context, "encryption", context.getString(R.string.def_encryption_value));

        // 指定了监听地址时只显示该地址
        if (!context.getString(R.string.def_ip_address).equals(ipAddress)) 
        {
            localIPAddresses.setLength(0);
            localIPAddresses.append(ipAddress);
        }

        // The format takes four arguments in this order: configured address, displayed address
        // list, port, encryption.
        String statusMessage = context.getResources().getString(R.string.info_address_encryption, new Object[] {ipAddress, localIPAddresses.toString(), port, encryption});
        statusText.setText(statusMessage);
    }

    public void updateTunnelTraffic()
    {
        // All four values stay 0 when the counter is missing, so the hidden lines read as zero
        // traffic.
        long upTotal = 0;
        long upSpeed = 0;
        long dlTotal = 0;
        long dlSpeed = 0;

        // Whether the ssKey counter exists decides on its own whether the switch shows on and the
        // details are visible.
        TrafficCounter tc = ProxyStatus.queryNetInfo(ProxyStatus.ssKey);
        if (tc != null)
        {
            toggle.setChecked(true);
            upTotal = tc.uploadTotal;
            // Speed comes from takePendingUpload and takePendingDownload, while totals are read
            // straight from the counter fields.
            upSpeed = tc.takePendingUpload();
            dlTotal = tc.downloadTotal;
            dlSpeed = tc.takePendingDownload();
            detailLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            toggle.setChecked(false);
            detailLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        // info_upload takes the speed first and the total second; info_download below uses the
        // same order.
        trafficText.setText(context.getResources().getString(R.string.info_upload, new Object[] {
                ProxyUtils.formatBytes(upSpeed),
                ProxyUtils.formatBytes(upTotal)
        }));

        speedText.setText(context.getResources().getString(R.string.info_download, new Object[] {
                ProxyUtils.formatBytes(dlSpeed),
                ProxyUtils.formatBytes(dlTotal)
        }));
    }

    /**
     * Same as showServerInfo, but it uses the httpIpAddress and httpPort keys, falls back to
     * def_http_port, and uses the three-argument info_address format without encryption.
     */
    public void showHttpInfo()
    {
        ArrayList<String> addrList = ProxyUtils.getIpAddresses();
        StringBuilder ipStr = new StringBuilder();
        if (addrList.size() > 0)
        {
            ipStr.append(addrList.get(0));
        }
        if (addrList.size() > 1)
        {
            for (int i = 1; i < addrList.size(); i = i + 1)
            {
                ipStr.append(" ");
                ipStr.append(addrList.get(i));
            }
        }

        String ipAddress = PreferenceHelper.getString(context, "httpIpAddress", context.getString(R.string.def_ip_address));
        String port = PreferenceHelper.getString(context, "httpPort", context.getString(R.string.def_http_port));

        if (TextUtils.isEmpty(port))
        {
            port = context.getString(R.string.def_http_port);
        }

        if (!context.getString(R.string.def_ip_address).equals(ipAddress))
        {
            ipStr.setLength(0);
            ipStr.append(ipAddress);
        }

        String httpMessage = context.getResources().getString(R.string.info_address, ipAddress, ipStr.toString(), port);
        statusText.setText(httpMessage);
    }

    public void updateHttpTraffic()
    {
        long upBytes = 0;
        long upSpeed = 0;
        long dnBytes = 0;
        long dnSpeed = 0;

        // Same flow as updateTunnelTraffic, driven by the httpKey counter.
        TrafficCounter tc = ProxyStatus.queryNetInfo(ProxyStatus.httpKey);
        if (tc != null)
        {
            toggle.setChecked(true);
            upBytes = tc.uploadTotal;
            upSpeed = tc.takePendingUpload();
            dnBytes = tc.downloadTotal;
            dnSpeed = tc.takePendingDownload();
            detailLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            toggle.setChecked(false);
            detailLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        trafficText.setText(context.getResources().getString(R.string.info_upload, new Object[] {
                ProxyUtils.formatBytes(upSpeed),
                ProxyUtils.formatBytes(upBytes)
        }));
        speedText.setText(context.getResources().getString(R.string.info_download, new Object[] {
                ProxyUtils.formatBytes(dnSpeed),
                ProxyUtils.formatBytes(dnBytes)
        }));
    }

    /**
     * SOCKS version: it uses the socksIpAddress and socksPort keys and falls back to
     * def_socks5_port.
     */
    public void showSocksInfo()
    {
        ArrayList<String> addrList = ProxyUtils.getIpAddresses();
        StringBuilder ipStr = new StringBuilder();
        if (addrList.size() > 0)
        {
            ipStr.append(addrList.get(0));
        }
        if (addrList.size() > 1)
        {
            for (int i = 1; i < addrList.size(); i = i + 1)
            {
                ipStr.append(" ");
                ipStr.append(addrList.get(i));
            }
        }

        String ipAddress = PreferenceHelper.getString(context, "socksIpAddress", context.getString(R.string.def_ip_address));
        String port = PreferenceHelper.getString(context, "socksPort", context.getString(R.string.def_socks5_port));

        if (TextUtils.isEmpty(port))
        {
            port = context.getString(R.string.def_socks5_port);
        }

        if (!context.getString(R.string.def_ip_address).equals(ipAddress))
        {
            ipStr.setLength(0);
            ipStr.append(ipAddress);
        }

        String s5Message = context.getResources().getString(R.string.info_address, ipAddress, ipStr.toString(), port);
        statusText.setText(s5Message);
    }

    public void updateSocksTraffic()
    {
        long upBytes = 0;
        long upSpeed = 0;
        long dnBytes = 0;
        long dnSpeed = 0;

        // Driven by the s5Key counter; a null counter unchecks the switch and hides the details.
        TrafficCounter tc = ProxyStatus.queryNetInfo(ProxyStatus.s5Key);
        if (tc != null)
        {
            toggle.setChecked(true);
            upBytes = tc.uploadTotal;
            upSpeed = tc.takePendingUpload();
            dnBytes = tc.downloadTotal;
            dnSpeed = tc.takePendingDownload();
            detailLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            toggle.setChecked(false);
            detailLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        trafficText.setText(context.getResources().getString(R.string.info_upload, new Object[] {
                ProxyUtils.formatBytes(upSpeed),
                ProxyUtils.formatBytes(upBytes)
        }));
        speedText.setText(context.getResources().getString(R.string.info_download, new Object[] {
                ProxyUtils.formatBytes(dnSpeed),
                ProxyUtils.formatBytes(dnBytes)
        }));
    }

    public ProxyPanel(Context context, View view)
    {
        super(context, view);
    }
}
