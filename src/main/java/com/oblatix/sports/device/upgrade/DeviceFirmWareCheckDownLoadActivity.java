/*
 * Runs the camera firmware upgrade page in one of two modes chosen by an intent flag. In upload
 * mode it asks the camera for free card space and battery level and then opens the upload page. In
 * download mode it drives the phone-side download through integer states kept in
 * FirmwareUpgradeManager.upgradeStatus. onCreate picks the starting state, updateViewsForState
 * draws a state, and DownLoadFirmWareEvent posts redraw the page as the download moves on. Buttons
 * and dialogs start DeviceFirmWareService with extra_type 5, rerun the check, or flag cancellation
 * on the manager. Camera queries run on a background task that blocks until onDataReceived signals
 * responseWait, and the two share errorType and lastResult.
 */
package com.oblatix.sports.device.upgrade;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatix.sports.common.DeviceUtils;
import com.oblatix.sports.common.Util;
import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.device.BaseActivity;
import com.oblatix.sports.device.utils.FirmwareUpgradeManager;
import com.oblatix.sports.international.R;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;
import com.oblatix.sports.social.eventbus.base.DownLoadFirmWareEvent;
import com.oblatix.sports.social.eventbus.base.EventBusUtils;
import com.oblatix.sports.stat.HiKActionEvent;
import com.oblatix.sports.widget.DialogHelper;
import com.oblatix.sports.widget.LoadingDialog;
import com.oblatix.sports.widget.Topbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级页面
 *
 */
public class DeviceFirmWareCheckDownLoadActivity extends BaseActivity implements OnClickListener, Topbar.TopbarListener{
	/**无错误**/
	private static final int ERROR_TYPE_NULL = 0;
	/**SD卡容量不足**/
	private static final int ERROR_TYPE_CARD = 1;
	/**电量不足**/
	private static final int ERROR_TYPE_BATTRPY = 2;
	
	private Topbar topbar;
	/** 检查更新的loading提示信息 */
	private TextView loadingInfoText;
	/** 版本号 文本*/
	private TextView versionText;
	/** 文件大小 文本*/
	private TextView fileSizeText;
	/** 新功能 描述文本 */
	private TextView newFunctionDescText;
	/** 下载进度条 */
	private ProgressBar progressBar;
	/** 完成按钮*/
	private Button finishButton;
	/** 重新检查*/
	private Button recheckButton;
	/** 下载完成*/
	private TextView downloadFinishText;
	/** 取消text*/
	private TextView cancelText;
	/** 完成 文本*/
	private TextView finishText;
	
	
	/** 升级 内容布局*/
	private RelativeLayout upgradeLayout;
	/** 进度布局*/
	private RelativeLayout progressLayout;
	
	/** 按钮布局*/
	private RelativeLayout btnLayout;
	
	/** 下载进度**/
	private int downloadProgress;
	
	/**错误类型**/
	private int errorType = ERROR_TYPE_NULL;;
	
	/**是否自动上传**/
	private volatile boolean isAutoUpload = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_main);
		// Posts result 9 with progress -1. updateViewsForState has no case 9, so if this page
		// receives that event, drawing it changes nothing.
		EventBusUtils.postFirmWareDownloadEvent(9, -1);
		// A missing extra reads as false, which puts the page in download mode.
		isAutoUpload = getIntent().getBooleanExtra("is_auto_upload", false);
		bindViews();
		
		if(isAutoUpload){//上传
			// Only a hotspot Wi-Fi link gets the camera space and battery check. On any other link
			// the page goes straight to the upload page and closes itself.
			if(DeviceUtils.isHotspotWifi()){
				showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
				// The page listens before it asks: the camera may answer before onResume.
				registerListener();
				checkCameraInfo();
			}else{
				showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
				Intent intent = new Intent(this, DeviceFirmWareUpLoadActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_normal);
				finish();
			}
		}else{//下载
			// Cleared before any check runs, so the checkUpgrade calls here and in onClick pass
			// false unless other code sets it again.
			FirmwareUpgradeManager.upgradeEnabled = false;
			if(DeviceUtils.isConnectedToDevice()){//连接硬件
				// When a device is connected, no network check runs. Ready firmware draws state 7
				// (download finished), otherwise state 2 (no upgrade).
				if(FirmwareUpgradeManager.getInstance().isFirmwareReady()){
					FirmwareUpgradeManager.upgradeStatus = 7;
					showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
					updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
				}else{
					FirmwareUpgradeManager.upgradeStatus = 2;
					updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
				}
			}else if(FirmwareUpgradeManager.upgradeStatus != 5){
				FirmwareUpgradeManager.upgradeStatus = 0;
				updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
				FirmwareUpgradeManager.getInstance().checkUpgrade(FirmwareUpgradeManager.upgradeEnabled);
			}else{
				showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
			}
		}
	}
	
	/**
	 * 绑定界面
	 */
	private void bindViews(){
		// Every view field is looked up here. showUpgradeInfo and updateViewsForState dereference
		// them, so this must run before either is called.
		topbar= (Topbar) findViewById(R.id.topbar);
		topbar.setTitle(getResources().getString(R.string.camera_firmware_upgrade));
		topbar.setOnTopbarClickListener(this);
		//检查更新的loading提示信息
		loadingInfoText = (TextView) findViewById(R.id.upgrade_loading_info);
		upgradeLayout = (RelativeLayout) findViewById(R.id.upgrade_layout);
		btnLayout = (RelativeLayout)findViewById(R.id.btn_layout);
		progressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		finishButton = (Button)findViewById(R.id.btn_finish);
		downloadFinishText = (TextView)findViewById(R.id.upgrade_download_finish);
		recheckButton = (Button)findViewById(R.id.btn_recheck);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		cancelText = (TextView)findViewById(R.id.text_cancel);
		versionText = (TextView)findViewById(R.id.upgrade_version_text);
		fileSizeText = (TextView)findViewById(R.id.upgrade_file_size_text);
		newFunctionDescText = (TextView)findViewById(R.id.upgrade_new_function_desc);
		finishText = (TextView)findViewById(R.id.text_finish);
		cancelText.setClickable(true);
		
		cancelText.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		recheckButton.setOnClickListener(this);
	}
	
	/**
	 * Does nothing on null info. An empty version or description shows as "" and a zero size shows
	 * no text. The progress maximum is set to fileSize, so the progress values that arrive in
	 * events are measured against the firmware size.
	 */
	private void showUpgradeInfo(CameraUpgradeInfo cameraUpgradeInfo){
		if (null != cameraUpgradeInfo){
			versionText.setText(TextUtils.isEmpty(cameraUpgradeInfo.version) ? "" : cameraUpgradeInfo.version);
			newFunctionDescText.setText(TextUtils.isEmpty(cameraUpgradeInfo.desc) ? "" : cameraUpgradeInfo.desc);
			fileSizeText.setText(cameraUpgradeInfo.fileSize == 0 ? "" : FileRepository.getInstance().formatSize(this, cameraUpgradeInfo.fileSize));
			progressBar.setMax((int) cameraUpgradeInfo.fileSize);
		}
	}
	
	/**
	 * 显示下载失败的dialog
	 */
	private void showDownloadFailDialog(){
		// The listener tells the buttons apart by view id: 0 is cancel and 1 is recheck. Cancel
		// returns to state 3 so the download button shows again. Recheck restarts the service with
		// the same extra_type 5 used to start a download.
		DialogHelper.showDialog(this, getResources().getString(R.string.download_firmware_fail), 
				getResources().getString(R.string.recheck), getResources().getString(R.string.cancel), false, false, null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case 0://取消
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					FirmwareUpgradeManager.upgradeStatus = 3;
					updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
					break;
				case 1://重新检查
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this,DeviceFirmWareService.class);
					intent.putExtra("extra_type", 5);
					startService(intent);
					break;
				}
			}
		});
	}
	
	/**
	 * Unlisted states draw nothing. Each case sets only the views it names, so views it leaves out
	 * keep whatever the previous state set.
	 */
	private void updateViewsForState(int state){
		switch(state){
		case 0:// 检查（默认状态）
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.VISIBLE);
			loadingInfoText.setText(R.string.checking_firmware_upgrade);
			
			btnLayout.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.GONE);
			break;
		case 1: //检查失败
			recheckButton.setVisibility(View.VISIBLE);
			loadingInfoText.setVisibility(View.VISIBLE);
			loadingInfoText.setText(R.string.check_firmware_upgrade_fail);
			btnLayout.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.GONE);
			break;
		case 2:// 不需要升级
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.VISIBLE);
			loadingInfoText.setText(R.string.no_have_firmware_upgrade);
			btnLayout.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.GONE);
			break;
		// States 3 and 8 share this layout. It resets the bar to zero and sets its maximum from
		// the manager's current info.
		case 3://可下载新版本
		case 8:
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.GONE);
			btnLayout.setVisibility(View.VISIBLE);
			finishButton.setText(R.string.download_firmware_upgrade);
			upgradeLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
			progressBar.setMax((int) FirmwareUpgradeManager.getInstance().getUpgradeInfo().fileSize);
			progressBar.setProgress(0);
			break;
		case 4://下载中
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			break;
		// Reads downloadProgress, which onEventMainThread stores just before calling here.
		case 5://显示下载进度
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.GONE);
			btnLayout.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			progressBar.setProgress(downloadProgress);
			break;
		// Only the recheck button and the failure dialog change here, so the layout of the state
		// before stays on screen behind the dialog.
		case 6://下载失败
			recheckButton.setVisibility(View.GONE);
			showDownloadFailDialog();
			break;
		case 7://下载完成
			recheckButton.setVisibility(View.GONE);
			loadingInfoText.setVisibility(View.GONE);
			btnLayout.setVisibility(View.VISIBLE);
			downloadFinishText.setVisibility(View.VISIBLE);
			finishText.setVisibility(View.VISIBLE);
			finishButton.setVisibility(View.GONE);
			upgradeLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			showUpgradeInfo(FirmwareUpgradeManager.getInstance().getUpgradeInfo());
			break;
		}
	}
	
	
	/**
	 * 移动网络下载提示
	 */
	private void showNetworkDownloadDialog(){
		// Shown only when Util reports a mobile connection. Continue starts the same download
		// service request as the Wi-Fi path, with is_auto_download set to false.
		DialogHelper.showDialog(this, getResources().getString(R.string.download_firmware_for_network), 
				getResources().getString(R.string.continu_download_firmware_for_network), getResources().getString(R.string.cancel), false, false, null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case 0://取消
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					break;
				case 1://继续下载
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this,DeviceFirmWareService.class);
					intent.putExtra("extra_type", 5);
					intent.putExtra("is_auto_download", false);
					startService(intent);
					break;
				}
			}
		});
	}
	
	/**
	 * 判断是否有足够的存储空间
	 * @return
	 */
	private boolean checkStorageSpace(){
		// Needs free space beyond a 100 MiB margin plus the firmware size. For example, with 20
		// MiB firmware and 110 MiB free, 110 - 120 = -10, so the dialog shows and false is
		// returned. Exactly 120 MiB free gives 0 and also fails. Null info returns false without a
		// dialog.
		if(null != FirmwareUpgradeManager.getInstance().getUpgradeInfo()){
			long freeSize = FileRepository.getFreeSpace();
			long usedSize = (100*1024*1024)+FirmwareUpgradeManager.getInstance().getUpgradeInfo().fileSize;
			freeSize = freeSize-usedSize;
			if(freeSize<=0){
				DialogHelper.showDialog(this, getResources().getString(R.string.check_phone_space), 
						getResources().getString(R.string.ok), null, false, false, null,new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch(v.getId()){
						case 1://确定
							DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
						        break;
						}
					}
				});
				return false;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * 是否取消下载
	 */
	private void showCancelDownloadDialog(){
		// Confirming sets isCanceled on the manager and moves both the stored status and the views
		// to state 3. Whatever reads isCanceled is left to stop the work.
		DialogHelper.showDialog(this, getResources().getString(R.string.cancel_download_firmware), 
				getResources().getString(R.string.ok), getResources().getString(R.string.cancel), false, false, null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case 0://取消
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					break;
				case 1://确定
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					FirmwareUpgradeManager.getInstance().isCanceled = true;
					FirmwareUpgradeManager.upgradeStatus = 3;
					updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
					break;
				}
			}
		});
	}
	
		
	@Override
	protected boolean onNotifyReceived(JSONObject json) {
		// Notifications are ignored, and false is returned for every one.
		return false;
	}
	
	@Override
	protected boolean onDataReceived(JSONObject json, int command, int errno) {
		// lastResult is stored before anything else, so the waiting thread sees this errno unless
		// a check below overrides it with -1.
		lastResult = errno;
		if (errno < 0) {
			// A failed reply wakes the waiting thread at once, without reading the payload.
			responseWait.signal();
			return true;
		}
		
		switch (command) {
		case 5://SD卡信息
			try {
				String type = json.getString("type");
				if (type.equals("free")) {
					// Shifting right by 10 divides by 1024. The check fails when the result is
					// below 1024, which means param is below 1048576.
					long free = json.getLong("param") >> 10;
					if(free<1024){//SD卡容量不足
						errorType = ERROR_TYPE_CARD;
						lastResult = -1;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The finally block signals even when parsing throws, so the background check is
				// never left waiting on a malformed reply.
				responseWait.signal();
			}
			break;
			
		case 13://电量
			try {
				// The value is discarded. A missing type key still throws JSONException, which
				// skips the battery test and leaves lastResult as errno.
				json.getString("type");
				int percent = Integer.valueOf(json.getString("param"));
				// The threshold is 50 percent: a reading of 49 fails and 50 passes.
				if(percent< 50){//电量不足
					errorType = ERROR_TYPE_BATTRPY;
					lastResult = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				responseWait.signal();
			}
			break;
			
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v == recheckButton){
			FirmwareUpgradeManager.upgradeStatus = 0;
			updateViewsForState(FirmwareUpgradeManager.upgradeStatus);
			FirmwareUpgradeManager.getInstance().checkUpgrade(FirmwareUpgradeManager.upgradeEnabled);
		}else if(v == finishButton){
			if(FirmwareUpgradeManager.upgradeStatus == 7){//连接设备
				if(!DeviceUtils.isConnectedToDevice()){
					showConnectCameraDialog();
				}
			}else if(checkStorageSpace()){//下载
				if(Util.isMobileConnected(this)){//网络
					showNetworkDownloadDialog();
				}else{
					Intent intent = new Intent(this,DeviceFirmWareService.class);
					intent.putExtra("extra_type", 5);
					startService(intent);
				}
			}
		}else if(v == cancelText){
			showCancelDownloadDialog();
		}
	}

	@Override
	public void onTopbarLeftClick() {
		finish();
	}

	@Override
	public void onTopbarRightClick() {
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * 连接设备
	 */
	private void showConnectCameraDialog(){
		DialogHelper.showDialog(this, getResources().getString(R.string.please_connect_camera), 
				getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case 1:
					DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
					break;
				}
			}
		});
	}
	
	/**
	 * Destroying the page calls cancel(true) on the manager's download task, so leaving the page
	 * also cancels a running download.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != FirmwareUpgradeManager.getInstance().downloadTask){
			FirmwareUpgradeManager.getInstance().downloadTask.cancel(true);
		}
	}
	
	public void onEventMainThread(DownLoadFirmWareEvent event){
		// Only result 5 carries a progress value. It is stored before drawing so that case 5 picks
		// it up.
		if(event.result == 5){
			downloadProgress = event.progress;
		}
		
		// The event's state is drawn but not written to FirmwareUpgradeManager.upgradeStatus.
		updateViewsForState(event.result);
	}
	
	
	/**
	 * 检测摄像头电量和剩余空间
	 */
	private void checkCameraInfo(){
		// THREAD_POOL_EXECUTOR runs this task in parallel, so its blocking waits do not hold up
		// tasks on the default serial executor.
		new AsyncTask<Void, Void, Integer>() { 
			
			@Override
			protected Integer doInBackground(Void... params) {
				
				// The free-space query runs first, and a negative result stops the check before
				// the battery query is sent.
				int checkResult = sendCommandAndWait(5, null, "free");
				if (checkResult < 0) {
					return checkResult;
				}
				checkResult = sendCommandAndWait(13, null, null);
				
				if (checkResult < 0) {
					return checkResult;
				}
				return checkResult; 
			}
			
			@Override
			protected void onPostExecute(Integer value) {
				
				LoadingDialog.dismiss(DeviceFirmWareCheckDownLoadActivity.this);
				// A negative result picks its message from errorType. It stays ERROR_TYPE_NULL
				// when the camera failed to answer, and onDataReceived sets it when the card or
				// battery was too low.
				if (value < 0) {
					if(errorType==ERROR_TYPE_NULL){
						DialogHelper.showDialog(DeviceFirmWareCheckDownLoadActivity.this, 
								getResources().getString(R.string.get_camera_info_fail), getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								switch(v.getId()){
								case 1:
									DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
									if(isAutoUpload){
										finish();
									}
									break;
								}
							}
						});
					}else if (errorType==ERROR_TYPE_CARD) {
						DialogHelper.showDialog(DeviceFirmWareCheckDownLoadActivity.this, 
								getResources().getString(R.string.check_camer_sdcard_for_upload_firmware), getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								switch(v.getId()){
								case 1:
									// Only the low card space case records an analytics event
									// before the dialog closes.
									HiKActionEvent.onEvent(DeviceFirmWareCheckDownLoadActivity.this, HiKActionEvent.FIRMWARE_SDCARD_NOT_ENOUGH);
									DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
									if(isAutoUpload){
										finish();
									}
									break;
								}
							}
						});
						
					}else if (errorType==ERROR_TYPE_BATTRPY) {
						
						DialogHelper.showDialog(DeviceFirmWareCheckDownLoadActivity.this, 
								getResources().getString(R.string.check_camer_battery_for_upload_firmware), getResources().getString(R.string.ok), null, false, false, null, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								switch(v.getId()){
								case 1:
									DialogHelper.dismissDialog(DeviceFirmWareCheckDownLoadActivity.this);
									if(isAutoUpload){
										finish();
									}
									break;
								}
							}
						});
					}
				}else {
					// Both queries passed, so the page hands over to the upload page and removes
					// itself from the back stack.
					Intent intent = new Intent(DeviceFirmWareCheckDownLoadActivity.this,DeviceFirmWareUpLoadActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_normal);
					finish();
				}
			}

			@Override
			protected void onPreExecute() {
				// errorType is reset before each run, so a result left from an earlier check
				// cannot pick the wrong dialog.
				errorType = ERROR_TYPE_NULL;
				LoadingDialog.show(DeviceFirmWareCheckDownLoadActivity.this, getResources().getString(R.string.get_camera_info),false,false,null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
