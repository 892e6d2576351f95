package com.oblatix.sports.device;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

import org.json.JSONObject;

/**
 * 显示可配置内容列表
 */
public class S5SettingActivity extends BaseActivity implements Topbar.TopbarListener{
    private Topbar topbar;
    @Override
    protected boolean onNotifyReceived(JSONObject result) {
        return false;
    }

    @Override
    protected boolean onDataReceived(JSONObject result, int commandId, int rval) {
        return false;
    }

    /**
     * Back and the top bar's left button both come here. When getBackStackEntryCount() is above 0, popBackStack() is called
     * and the activity stays open; otherwise the listener is unregistered before the activity
     * leaves.
     */
    public void navigateBack() {
        final FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            unregisterListener();
            super.onBackPressed();
        }
    }

    @Override
    public void onTopbarLeftClick(){
        navigateBack();
    }

    @Override
    public void onTopbarRightClick() {

    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.oblatix.sports.international.R.layout.s5setting);
        topbar=(Topbar) findViewById(R.id.topbar);
        topbar.setOnTopbarClickListener(this);
        topbar.setTitle(R.string.camera_setting);
        // A new settings fragment is placed into empty_frame unless the restored one is there.
        S5SettingFragment settingFragment = new S5SettingFragment();
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.empty_frame, settingFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
