/*
 * Lists the app's settings entries and opens the screen that belongs to the tapped row. menuItems
 * holds string resource ids that serve both as row titles and, in onItemClick, as the switch keys
 * that choose the target activity, so the row order comes from that array alone.
 * SettingsListAdapter draws each id and shows an animated tip icon on the firmware row while
 * FirmwareUpgradeManager reports an upgrade flag. The onEventMainThread handlers redraw the list
 * when a close event, or a download event with result 3, is delivered, so that icon is checked
 * again.
 */
package com.oblatix.sports.social.settings;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatix.sports.app.HtmlActivity;
import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.device.ConnectHelpHtmlActivity;
import com.oblatix.sports.device.data.CloseEvent;
import com.oblatix.sports.device.upgrade.DeviceFirmWareCheckDownLoadActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.international.R;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.widget.Topbar;

public class AppSettings extends RootActivity implements Topbar.TopbarListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private SettingsListAdapter listAdapter;
    private Topbar topbar;
    private LayoutInflater inflater = null;
    /**
     * Array order is display order, and a list position indexes straight back into this array.
     */
    private Integer[] menuItems = new Integer[]{
        R.string.about_oblatix_sports,
        R.string.help_to_connect_camera,
        R.string.camera_firmware_upgrade,
        R.string.service_agreement,
    };

    /**
     * Must run after setContentView, because it looks up the list view in the inflated layout.
     */
    private void initList() {
        listView = (ListView) findViewById(R.id.list_setting);
        listAdapter = new SettingsListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    @Override
    public void onTopbarRightClick() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings);
        // Set before initList so the adapter's getView has an inflater when the list first draws.
        inflater = LayoutInflater.from(this);
        topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.setting);
        topbar.setOnTopbarClickListener(this);
        initList();
    }

    public void onEventMainThread(CloseEvent event) {
        // Redrawing every row makes getView read the upgrade flag again.
        listAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(DownLoadFirmWareEvent firmWareEvent) {
        // Only result 3 causes a redraw; any other download result is ignored here.
        if (firmWareEvent.result == 3) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map one to one onto menuItems because the adapter's getCount is this array's
        // length.
        final Integer menuStringId = menuItems[position];
        Intent intent;
        // Switching on the boxed id unboxes it, and resource ids are compile-time constants, so
        // they can serve as case labels.
        switch (menuStringId) {
            case R.string.help_to_connect_camera:
                intent = new Intent(this, ConnectHelpHtmlActivity.class);
                // The help guide is a page bundled in the app's assets, opened with a query-less
                // index URL and the localized title.
                intent.putExtra("need_auth_redir", false);
                intent.setData(Uri.parse("file:///android_asset/guide/index.html?"));
                intent.putExtra("title", getResources().getString(R.string.help_to_connect_camera));
                startActivity(intent);
                break;
            case R.string.camera_firmware_upgrade:
                startActivity(new Intent(this, DeviceFirmWareCheckDownLoadActivity.class));
                break;
            case R.string.about_oblatix_sports:
                startActivity(new Intent(this, AboutOblatixSports.class));
                break;
            case R.string.terms_of_use:
                // Opens a remote document page in HtmlActivity under the localized title.
                intent = new Intent(this, HtmlActivity.class);
                intent.setData(Uri.parse("http://app.example/doc/termsOfUse.html"));
                intent.putExtra("need_auth_redir", false);
                intent.putExtra("title", getResources().getString(R.string.terms_of_use));
                startActivity(intent);
                break;
            case R.string.privacy_policy:
                intent = new Intent(this, HtmlActivity.class);
                intent.setData(Uri.parse("http://app.example/doc/privacyPolicy.html"));
                intent.putExtra("need_auth_redir", false);
                intent.putExtra("title", getResources().getString(R.string.privacy_policy));
                startActivity(intent);
                break;
            case R.string.service_agreement:
                // RegisterDealActivity loads the agreement page itself, so no data or extras are
                // passed.
                startActivity(new Intent(this, RegisterDealActivity.class));

                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Backs the list with menuItems; item and id are both derived from the position alone.
     */
    class SettingsListAdapter extends BaseAdapter {
        public Integer getItemResId(int position) {
            return menuItems[position];
        }

        @Override
        public int getCount() {
            return menuItems.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemResId(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItemHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so the four child lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_settings_item, null);
                viewHolder = new SettingItemHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.text_key);
                viewHolder.nextIcon = (ImageView) convertView.findViewById(R.id.next_settings);
                viewHolder.tipIcon = (ImageView) convertView.findViewById(R.id.img_device_upgrade_tip);
                viewHolder.valueView = (TextView) convertView.findViewById(R.id.text_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SettingItemHolder) convertView.getTag();
            }
            final Integer stringId = getItemResId(position);

            // Comparing the Integer with an int unboxes it and compares values, so the tip shows
            // only on the firmware row and only while the flag is set.
            if (stringId == R.string.camera_firmware_upgrade && FirmwareUpgradeManager.getInstance().getUpgradeFlag()) {
                viewHolder.tipIcon.setVisibility(View.VISIBLE);
                ((AnimationDrawable) viewHolder.tipIcon.getDrawable()).start();
            } else {
                // Recycled views may still carry the firmware row's visible icon, so every other
                // row explicitly hides it.
                viewHolder.tipIcon.clearAnimation();
                viewHolder.tipIcon.setVisibility(View.GONE);
            }

            // The Integer unboxes to the int resource-id overload of setText.
            viewHolder.titleView.setText(stringId);
            return convertView;
        }
    }

    class SettingItemHolder {
        public TextView titleView;
        public TextView valueView;
        public ImageView nextIcon;
        public ImageView tipIcon;
    }
}
