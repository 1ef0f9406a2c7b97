/*
 * Feeds a ListView of VPN servers, one row per Server built from the last ServiceListResponse that
 * carried a server list. Each row shows a flag, a localized country name, an optional area, a
 * signal icon and a highlight for the server in use. updateServers takes a fresh server time and
 * has ServerListUtils turn the response into the list. getView then rates each row's delay against
 * that same time and compares the row with VpnManager's current server.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.lib.utils.ViewUtil;
import com.veltazo.secure.R;
import com.veltazo.secure.net.response.ServiceListResponse;
import com.veltazo.secure.vpn.ServerListUtils;
import com.veltazo.secure.vpn.VpnManager;
import com.veltazo.secure.vpn.model.Server;
import com.veltazo.secure.vpn.model.VpnServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServerListAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private List<Server> servers;
    private ServiceListResponse response;
    /**
     * Set when updateServers runs and passed to both list building and delay estimation, so all
     * rows are rated against one moment.
     */
    private long currentTime;
    private VpnManager vpnManager;
    private OnBackgroundChangeListener backgroundListener;

    public ServerListAdapter(Context context) {
        this.context = context;
        // Holds whatever VpnManager instance exists at construction; it is not looked up again
        // later.
        vpnManager  = VpnManager.peekInstance();
        inflater = LayoutInflater.from(context);
        servers = new ArrayList<>();
    }

    public void setItemBackgroundChangeListener(OnBackgroundChangeListener listener){
        backgroundListener = listener;
    }

    /**
     * The response is stored even when null, but the rows are replaced only when the response has
     * a server list; otherwise the old rows stay and are just redrawn.
     */
    public void updateServers(ServiceListResponse response){
        this.response = response;
        if (this.response != null && this.response.getServer() != null) {
            servers.clear();
            currentTime = ServerListUtils.getServerTime();
            servers.addAll(ServerListUtils.getServerList(this.response, currentTime));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerViewHolder holder;

        // Inflates the row and stores its view lookups in the tag only for a new row; a recycled
        // convertView reuses its holder.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.view_services_item, parent, false);
            holder = new ServerViewHolder();
            holder.layoutView = convertView.findViewById(R.id.item_layout);
            holder.flagView = convertView.findViewById(R.id.img_country);
            holder.countryView = convertView.findViewById(R.id.tv_country);
            holder.areaView = convertView.findViewById(R.id.tv_area);
            holder.signalView = convertView.findViewById(R.id.img_signal);
            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }

        Server server = (Server) getItem(position);

        String country = server.getCountry();
        // Looks up a drawable named flag_ plus the lower-cased country code; getIdentifier returns
        // 0 when no such drawable exists. Locale.US keeps the lower-casing the same whatever the
        // device language.
        final int resId = context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.US), "drawable", context.getPackageName());
        holder.flagView.setImageResource(resId);

        String area = server.getArea();
        if (TextUtils.isEmpty(area)){
            ViewUtil.hideView(holder.areaView);
        } else {
            holder.areaView.setText(area);
            ViewUtil.showView(holder.areaView);
        }

        try {
            // An empty language with the country code yields a locale whose display country is
            // named in the device's default language; any throw falls back to the raw code.
            Locale displayLocale = new Locale("", country);
            holder.countryView.setText(displayLocale.getDisplayCountry());
        } catch (Throwable e) {
            holder.countryView.setText(country);
        }

        // fall back to a fixed timestamp when no time is known yet
        if (currentTime == 0){
            // Assigns the field itself, so every later row and bind keeps this value until
            // updateServers replaces it.
            currentTime = 1512259200220L;
        }

        float delay = ServerListUtils.estimateDelay(server.getRandomPing(), server.getLoad(), currentTime);
        setSignalIcon(holder.signalView, delay);

        updateBackground(holder, server);
        return convertView;
    }

    /**
     * Maps the estimated delay onto five icons using upper bounds of 170, 300, 570 and 1450. For
     * example, 250 falls in (170, 300] and gets img_signal04, while 0, any negative value or
     * anything above 1450 gets img_signal01.
     */
    private void setSignalIcon(ImageView view, float delay){
        if (delay > 0 && delay <= 170){
            view.setImageResource(R.drawable.img_signal05);
        } else if (delay > 170 && delay <= 300){
            view.setImageResource(R.drawable.img_signal04);
        } else if (delay > 300 && delay <= 570){
            view.setImageResource(R.drawable.img_signal03);
        } else if (delay > 570 && delay <= 1450){
            view.setImageResource(R.drawable.img_signal02);
        } else {
            view.setImageResource(R.drawable.img_signal01);
        }
    }

    private void updateBackground(ServerViewHolder holder, Server server){
        VpnServer vpnServer = vpnManager.getCurrentServer();
        // A row counts as the server in use only outside auto mode, with the same country, the
        // same VIP flag and a matching area. An empty area on the current server matches only an
        // empty area on the row.
        boolean selected = vpnServer != null && vpnServer.server != null && vpnManager.getConnectMode() != VpnManager.MODE_AUTO
                && TextUtils.equals(vpnServer.server.getCountry(), server.getCountry()) && vpnServer.server.is_vip() == server.is_vip()
                && (TextUtils.isEmpty(vpnServer.server.getArea()) ? TextUtils.isEmpty(server.getArea()) : TextUtils.equals(vpnServer.server.getArea(), server.getArea()));
        if (selected){
            holder.layoutView.setBackgroundResource(R.color.color_default_service_bg);
            // Fires on every bind of a matching row, so it can be called many times as the list
            // scrolls or refreshes.
            if (backgroundListener != null) backgroundListener.onBackgroundChanged();
        } else {
            holder.layoutView.setBackgroundResource(R.color.color_white);
        }
    }

    private class ServerViewHolder
    {
        private RelativeLayout layoutView;
        private ImageView flagView;
        private TextView countryView;
        private TextView areaView;
        private ImageView signalView;
    }

    public interface OnBackgroundChangeListener
    {
        public void onBackgroundChanged();
    }
}
