/*
 * Shows the remembered BLE devices and four direction buttons, and drives a connected device
 * through the EnjetManager and BackgroundScanAutoConnected singletons. onCreate registers the
 * callbacks and a Bluetooth state receiver, then starts auto-connect; onDestroy undoes each of
 * these and closes the link. Holding a direction button stops the periodic sends and sends one
 * direction byte; releasing it resumes the periodic sends. Connection and data callbacks rebuild
 * the list through initValues. They also apply a mode byte (0x00, 0x01 or 0x02) through
 * setKeyPressModel, which picks the enabled buttons and stores the mode in the device's history
 * record.
 */
package com.calmetia.ble.sunde;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bob.libs.imp.OnOptionEditDialogClickListener;
import com.bob.libs.utils.DensityUtils;
import com.bob.libs.utils.DialogUtils;
import com.bob.libs.utils.GlobalGatt;
import com.bob.libs.utils.LoggerUtils;
import com.bob.libs.utils.MyBaseActivity;
import com.bob.libs.utils.ScreenUtils;
import com.bob.libs.utils.StringByteTrans;
import com.bob.libs.utils.ToastUtils;
import com.bob.libs.utils.ViewHelper;
import com.bob.libs.view.LongTouchImageBtn;
import com.calmetia.ble.sunde.adapter.HistoryDeviceListAdapter;
import com.calmetia.ble.sunde.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.sunde.fragment.ScannerFragment;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.utils.BleSendDataPacket;
import com.calmetia.ble.sunde.utils.EnjetManager;
import com.calmetia.ble.sunde.utils.EnjetManagerCallback;
import com.calmetia.ble.sunde.utils.HistoryManager;

import java.util.ArrayList;

public class MainActivity extends MyBaseActivity
	implements View.OnClickListener, ScannerFragment.OnDeviceSelectedListener {

    private final static String TAG = MainActivity.class.getName();
    private final static boolean D = true;

    /**
     * What value of the handler message that reposts itself every TIME_TOUCH_CHECK_PERIOD
     * milliseconds.
     */
    public static final int MSG_TOUCH_CHECK = 10;

    public static final int TIME_TOUCH_CHECK_PERIOD = 500;

    public static final int REQUEST_ENABLE_BT = 1;

	private DrawerLayout mdlMenu;
	private LinearLayout mllHome;
	private LinearLayout mllDevice;
	private LinearLayout mllNew;
	private LinearLayout mllInfo;
	private ImageView mivMenu;
	private ImageView mivLeft;
	private ImageView mivRight;
	private ImageView mivUp;
	private ImageView mivDown;
  private ImageView mivPressBack;

  private ListView mlvList;

 	private LongTouchImageBtn mltbUp;
	private LongTouchImageBtn mltbDown;
	private LongTouchImageBtn mltbLeft;
	private LongTouchImageBtn mltbRight;

  /**
   * Buttons currently held, oldest press first; every access synchronizes on the list itself, and
   * a button appears at most once.
   */
  public ArrayList<LongTouchImageBtn> mTouchViewList = new ArrayList<LongTouchImageBtn>();

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always only shows the toast.
	 */
	private long mLastClickTime; //计算双击返回

  private HistoryDeviceListAdapter mAdapter;

  private TextView mtvConnectState;

  private String devicename;

  /**
   * One listener is shared by all four direction buttons, and it tells them apart by reference
   * comparison against the fields.
   */
  private LongTouchImageBtn.LongTouchListener mLongTouchListener = new LongTouchImageBtn.LongTouchListener() {
    @Override
    public void onTouchUp(LongTouchImageBtn ltib) {
      // Dropping the button here keeps the held list in step with the buttons that are really
      // pressed.
      synchronized (mTouchViewList) {
        if (mTouchViewList.contains(ltib)) {
          mTouchViewList.remove(ltib);
        }
      }

      //按压反馈图标
      mivPressBack.setBackgroundResource(R.color.transparent);

      // Periodic sending resumes on every release, whether or not a control byte was sent on
      // press.
      EnjetManager.getInstance().sendPeriodData();
    }

    @Override
    public void onTouchDown(LongTouchImageBtn ltib) {
      // Remove-then-add moves a re-pressed button to the end instead of listing it twice.
      synchronized (mTouchViewList) {
        if (mTouchViewList.contains(ltib)) {
          mTouchViewList.remove(ltib);
        }
        mTouchViewList.add(ltib);
      }
      // Restarts the tick at once rather than waiting out the current 500 ms delay.
      mHandler.removeMessages(MSG_TOUCH_CHECK);
      mHandler.sendEmptyMessage(MSG_TOUCH_CHECK);
      // Direction codes are up 0, left 1, down 2, right 3; an unmatched button keeps 0.
      int direction = 0;
      if (ltib == mltbUp) {
        //按压的圆形背景
        mivPressBack.setBackgroundResource(R.mipmap.upback_circle);
        direction = 0;
      } else if (ltib == mltbDown) {
        direction = 2;

        mivPressBack.setBackgroundResource(R.mipmap.downback_circle);
      } else if (ltib == mltbLeft) {
        direction = 1;
        mivPressBack.setBackgroundResource(R.mipmap.leftback_circle);
      } else if (ltib == mltbRight) {
        direction = 3;
        mivPressBack.setBackgroundResource(R.mipmap.rightback_circle);
      }

      // Without a connection only the visual feedback changes; when connected, periodic data is
      // halted first so the control byte is not interleaved with it.
      if (EnjetManager.getInstance().isConnect()) {
        EnjetManager.getInstance().stopSendPeriodData();
        EnjetManager.getInstance().sendControlData((byte) direction);
      }
    }

    @Override
    public void onLongTouch(LongTouchImageBtn ltib) {
    }
  };
	/**
	 * The only message handled is the tick, which removes any pending copy and posts itself again
	 * 500 ms later, so at most one tick is queued at a time.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TOUCH_CHECK) {
              mHandler.removeMessages(MSG_TOUCH_CHECK);
              mHandler.sendEmptyMessageDelayed(MSG_TOUCH_CHECK, TIME_TOUCH_CHECK_PERIOD);
            }
        }
    };

  private void changeFragment(int backgroundNo){
  }

  private int getKeyByView(LongTouchImageBtn ltib){
    return 0;
  }
  private BackgroundScanAutoConnected.BackgroundScanCallback mBackgroundScanCallback =
      new BackgroundScanAutoConnected.BackgroundScanCallback() {

    @Override
    public void onLoginStateChange(boolean isConnect) {
      Log.i(TAG, "onLoginStateChange: status: " + isConnect);
      cancelProgressBar();
      int toastText = R.string.connect_success;
      if (!isConnect) {
        toastText = R.string.error_disconnect;
      }
      ToastUtils.getInstance().showToast(context, toastText);
      initValues();
    }

    @Override
    public void onError(int errorCode) {
      Log.i(TAG, "onError: errorCode: " + errorCode);
      cancelProgressBar();
      // The failure string is a format with one placeholder that receives the numeric error code
      // as text.
      String errorMessage = getString(R.string.failed_to_connect_remote);
      String errorString = String.format(errorMessage, "" + errorCode);
      ToastUtils.getInstance().showToast(context, errorString);
    }
  };


  /**
   * Builds a per-device menu whose options act on this device's address. Each option dismisses the
   * dialog before acting, so a new dialog or progress bar it opens is not stacked on top.
   */
  public void showDeviceManagerDialog(final DeviceModel deviceModel) {

    final Dialog dialog = new Dialog(context, R.style.huahan_dialog);
    View view = View.inflate(context, R.layout.dialog_device_manager, null);
    TextView titleView = ViewHelper.getView(view, R.id.tvName);
    titleView.setText(deviceModel.getName());

    TextView connectView = ViewHelper.getView(view, R.id.tvConnect);
    TextView renameView  = ViewHelper.getView(view, R.id.tvRename);
    TextView removeView  = ViewHelper.getView(view, R.id.tvRemove);
    TextView cancelView  = ViewHelper.getView(view, R.id.tvCancel);

    // When this very device is connected, the first option reads as disconnect and its handler
    // closes the link instead of connecting.
    if (EnjetManager.getInstance().isConnect(deviceModel.getAddress())) {
      connectView.setText(R.string.device_manager_dialog_item_disconnect);
    }

    dialog.setContentView(view);
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    // The width is the screen width less 60dp. If 60dp converts to 180 px, a 1080 px wide screen
    // gives 900 px.
    lp.width = ScreenUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 60);
    dialog.getWindow().setAttributes(lp);

    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    connectView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if (EnjetManager.getInstance().isConnect(deviceModel.getAddress())) {
          BackgroundScanAutoConnected.getInstance().closeConnect();
          initValues();
          return;
        }
        onDeviceSelected(deviceModel);
      }
    });
    renameView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        showChangeNameDialog(deviceModel);
      }
    });
    removeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        // The link to a device is closed before its history record is deleted; initValues then
        // rebuilds the list without it.
        if (EnjetManager.getInstance().isConnect(deviceModel.getAddress())) {
          BackgroundScanAutoConnected.getInstance().closeConnect();
        }
        HistoryManager.removeDeviceInfo(context, deviceModel.getAddress());
        initValues();
      }
    });
    dialog.show();
  }

  @Override
  protected void initView() {
    // The layout must be added before the getView lookups, because they search the added content.
    addViewToContainer(View.inflate(context, R.layout.activity_main, null));

    mltbUp = (LongTouchImageBtn) getView(R.id.ltbUp);
    mltbDown = (LongTouchImageBtn) getView(R.id.ltbDown);
    mltbLeft = (LongTouchImageBtn) getView(R.id.ltbLeft);
    mltbRight = (LongTouchImageBtn) getView(R.id.ltbRight);
    mivUp = (ImageView)getView(R.id.ivUp);
    mivDown = (ImageView)getView(R.id.ivDown);
    mivLeft = (ImageView)getView(R.id.ivLeft);
    mivRight = (ImageView)getView(R.id.ivRight);

    mivMenu = (ImageView) getView(R.id.ivMenu);
    mtvConnectState = (TextView) getView(R.id.tvConnectState);

    mdlMenu = (DrawerLayout) getView(R.id.dlMenu);
    mllHome = (LinearLayout) getView(R.id.llHome);
    mllDevice = (LinearLayout) getView(R.id.llDevice);
    mllNew = (LinearLayout) getView(R.id.llNew);
    mllInfo = (LinearLayout) getView(R.id.llInfo);

    mlvList = (ListView)getView(R.id.lvList);
    mivPressBack = (ImageView )getView(R.id.ivPressBack);
  }

  @Override
  public void onResume() {
    LoggerUtils.d(TAG, "onResume");
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LoggerUtils.d(TAG, "onDestroy()");
    unRegisterBroadcast();
    EnjetManager.getInstance().unRegisterCallback(mEnjetManagerCallback);
    BackgroundScanAutoConnected.getInstance().unregisterCallback(mBackgroundScanCallback);
    BackgroundScanAutoConnected.getInstance().closeConnect();
    mHandler.removeMessages(MSG_TOUCH_CHECK);
  }

  @Override
  protected void initListeners() {
    mltbLeft.setOnLongTouchListener(mLongTouchListener);
    mltbRight.setOnLongTouchListener(mLongTouchListener);
    mltbUp.setOnLongTouchListener(mLongTouchListener);
    mltbDown.setOnLongTouchListener(mLongTouchListener);
    mivMenu.setOnClickListener(this);
    mllHome.setOnClickListener(this);
    mllDevice.setOnClickListener(this);
    mllNew.setOnClickListener(this);
    mllInfo.setOnClickListener(this);

    // The clicked position indexes the adapter that initValues last built, so the model matches
    // the visible row.
    mlvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        DeviceModel deviceModel = (DeviceModel) mAdapter.getItem(position);
        showDeviceManagerDialog(deviceModel);
      }
    });
  }

  @Override
  public void initValues() {
    LoggerUtils.d(TAG, "initValues");

    mAdapter = new HistoryDeviceListAdapter(context, HistoryManager.getDeviceInfoList(context).getList());
    mlvList.setAdapter(mAdapter);

    if(EnjetManager.getInstance().isConnect()){
      DeviceModel model = HistoryManager.getDeviceInfo(context, EnjetManager.getInstance().getDeviceAddress());
      String text = context.getResources().getString(R.string.unknown_device);
      if (model != null) {
        text = model.getName();
      }
      mtvConnectState.setText(text);
    }else{
      // Disconnected: all eight direction views are disabled, so no control byte can be triggered.
      mtvConnectState.setText(R.string.connect_state_disconnect);
      mltbLeft.setEnabled(false);
      mltbRight.setEnabled(false);
      mltbUp.setEnabled(false);
      mltbDown.setEnabled(false);
      mivLeft.setEnabled(false);
      mivRight.setEnabled(false);
      mivUp.setEnabled(false);
      mivDown.setEnabled(false);
    }
  }


  /**
   * Only asks the user to turn Bluetooth on; auto-connect then starts from the receiver's STATE_ON
   * case.
   */
  private void startBluetooth() {
    if (!isBLEEnabled()) {
      showBLEDialog();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LoggerUtils.d(TAG, "onCreate");
    // GlobalGatt is initialized before anything that may connect; onDeviceSelected(DeviceModel)
    // later takes its Bluetooth adapter.
    GlobalGatt.getInstance().initialize();
    registerBroadcast();

    // 注册回调函数
    EnjetManager.getInstance().registerCallback(mEnjetManagerCallback);

    // Both callbacks are registered before auto-connect starts, so an early connection result
    // reaches this activity.
    BackgroundScanAutoConnected.getInstance().registerCallback(mBackgroundScanCallback);

    startAutoConnect();

    startBluetooth();
    // Starts the 500 ms tick, which runs until onDestroy removes it.
    mHandler.sendEmptyMessageDelayed(MSG_TOUCH_CHECK, TIME_TOUCH_CHECK_PERIOD);
  }

  @Override
  public void onClick(View v) {
    if (v == mivMenu) {
      showMenu();
    } else if (v == mllHome) {
      hideMenu();
    } else if (v == mllDevice) {

    } else if (v == mllNew) {
      // A new device can only be picked while nothing is connected.
      if (EnjetManager.getInstance().isConnect()) {
        ToastUtils.getInstance().showToast(context, R.string.disconnect_first);
        return;
      }
      showSelectDevicesDialog();
    } else if (v == mllInfo) {
      Intent intent = new Intent(context, PdfViewActivity.class);
      startActivity(intent);
    }
  }
  public void showMenu(){
		mdlMenu.openDrawer(Gravity.LEFT);
	}
	public void hideMenu(){
		mdlMenu.closeDrawer(Gravity.LEFT);
	}
	private void startAutoConnect() {
    // Skips the background scan when a link already exists, so STATE_ON or onCreate never start a
    // second connection.
    if (EnjetManager.getInstance().isConnect()) return;
    BackgroundScanAutoConnected.getInstance().startAutoConnect();
  }

  private class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.isEmpty(action)) return;
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // A missing extra yields -1, which falls through to the default case and does nothing.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            break;
          case BluetoothAdapter.STATE_ON:
            startAutoConnect();
            break;
          default:
            break;
        }
      }
    }
  };
  MyBroadcastReceiver mMyBroadcastReceiver;

  /**
   * Builds a pair string from the first two held buttons, e.g. one held button gives "B0,B0"; with
   * nothing held it returns the empty string.
   */
  private String getSendKey() {
    synchronized (mTouchViewList) {
      if (mTouchViewList.isEmpty()) { // mTouchViewList 为空，返回
        return "";
      }
      String key0 = "B" + getKeyByView(mTouchViewList.get(0));
      int key1 = 0;
      if (mTouchViewList.size() > 1) {
        key1 = getKeyByView(mTouchViewList.get(1));
      }
      return key0 + ",B" + key1;
    }
  }

  /**
   * A value of -1 for arg1 or arg2, or a null obj, leaves that Message field at its default.
   */
  private void SendMessage(int what, Object obj, int arg1, int arg2) {
    if (mHandler != null) {
      Message m = Message.obtain();
      m.what = what;
      if (arg1 != -1) {
        m.arg1 = arg1;
      }
      if (arg2 != -1) {
        m.arg2 = arg2;
      }
      if (obj != null) {
        m.obj = obj;
      }
      mHandler.sendMessage(m);
    } else {
      Log.e(TAG, "handler is null, can't send message");
    }
  }

  @Override
  public void onBackPressed() {
    // Exiting takes two presses within 3000 ms. Presses at 10000 and 11500 ms differ by 1500, so
    // the second closes the connection and finishes; a second press at 14000 ms instead shows the
    // toast again and restarts the window.
    if (System.currentTimeMillis() - mLastClickTime > 3000) {
      ToastUtils.getInstance().showToast(this, R.string.main_exit);
      mLastClickTime = System.currentTimeMillis();
      return;
    }
    BackgroundScanAutoConnected.getInstance().closeConnect();
    super.onBackPressed();
  }

  private EnjetManagerCallback mEnjetManagerCallback= new EnjetManagerCallback() {
    @Override
    public void onConnectionStateChange(boolean isConnect) {
      LoggerUtils.i(TAG, "onConnectionStateChange, status: " + isConnect);
      cancelProgressBar();
      initValues();
      if (isConnect) {
        DeviceModel model = HistoryManager.getDeviceInfo(context,
                EnjetManager.getInstance().getDeviceAddress());
        if (model == null || model.getLastKeyModel() == null) {
          mltbLeft.setEnabled(false);
          mltbRight.setEnabled(false);
          mltbUp.setEnabled(false);
          mltbDown.setEnabled(false);
          mivLeft.setEnabled(false);
          mivRight.setEnabled(false);
          mivUp.setEnabled(false);
          mivDown.setEnabled(false);
        } else {
          LoggerUtils.i(TAG, "Set History Key model");
          setKeyPressModel(model.getLastKeyModel());
        }
      }
    }

    @Override
    public void onDataChanged(BleSendDataPacket packet) {
      // The first payload byte is the device's mode; a byte widens to int with its sign, which
      // leaves 0x00 to 0x02 unchanged.
      byte[] dataArray = packet.getRealPayload();
      LoggerUtils.w(TAG, "onDataChanged, dataArray: " + StringByteTrans.byte2HexStr(dataArray));
      setKeyPressModel(dataArray[0]);
    }
  };

  private void onDataChangedView() {
    initValues();
  }

  /**
   * Stores the mode in the current device's record when one exists, then sets the buttons. 0x01
   * enables all of them, 0x00 enables only up and down, and 0x02 disables all; any other value
   * leaves their states as they were.
   */
  private void setKeyPressModel(int key) {
    LoggerUtils.i(TAG, "setKeyPressModel, key: " + key);
    DeviceModel model = HistoryManager.getDeviceInfo(context, EnjetManager.getInstance().getDeviceAddress());
    if (model != null) {
      model.setLastKeyModel(key);
      HistoryManager.saveDeviceInfo(context, model);
    }

    if (key == 0x01) {
      mltbLeft.setEnabled(true);
      mltbRight.setEnabled(true);
      mltbUp.setEnabled(true);
      mltbDown.setEnabled(true);
      mivLeft.setEnabled(true);
      mivRight.setEnabled(true);
      mivUp.setEnabled(true);
      mivDown.setEnabled(true);
    } else if (key == 0x00) {
      mltbLeft.setEnabled(false);
      mltbRight.setEnabled(false);
      mltbUp.setEnabled(true);
      mltbDown.setEnabled(true);
      mivLeft.setEnabled(false);
      mivRight.setEnabled(false);
      mivUp.setEnabled(true);
      mivDown.setEnabled(true);
    } else if (key == 0x02) {
      mltbLeft.setEnabled(false);
      mltbRight.setEnabled(false);
      mltbUp.setEnabled(false);
      mltbDown.setEnabled(false);
      mivLeft.setEnabled(false);
      mivRight.setEnabled(false);
      mivUp.setEnabled(false);
      mivDown.setEnabled(false);
    }
  }

  /**
   * A device without a Bluetooth adapter reports false here, just as one with Bluetooth switched
   * off.
   */
  private boolean isBLEEnabled() {
    final BluetoothManager bluetoothManager =
        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    final BluetoothAdapter adapter = bluetoothManager.getAdapter();
    return adapter != null && adapter.isEnabled();
  }

  private void showBLEDialog() {
    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    LoggerUtils.d(TAG, "onActivityResult, requestCode: " + requestCode);
    // The result of the enable request is not inspected; Bluetooth turning on is picked up by the
    // receiver instead.
    super.onActivityResult(requestCode, resultCode, data);
  }
  private void registerBroadcast() {
    mMyBroadcastReceiver = new MyBroadcastReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    registerReceiver(mMyBroadcastReceiver, filter);
  }
  private void unRegisterBroadcast() {
    // The null check covers a destroy that happens before registerBroadcast has run.
    if (mMyBroadcastReceiver != null) {
      unregisterReceiver(mMyBroadcastReceiver);
    }
  }

  //扫描设备对话框Fragment
  ScannerFragment mScanDialog;

  /**
   * Stops background auto-connect before the user picks a device. A new scanner fragment is shown
   * only when none exists or the previous one is no longer visible, so repeated taps do not stack
   * dialogs.
   */
  public void showSelectDevicesDialog(){

    BackgroundScanAutoConnected.getInstance().stopAutoConnect();

    if(null == mScanDialog || !mScanDialog.isVisible()){
      final FragmentManager fm = getSupportFragmentManager();
      mScanDialog = ScannerFragment.getInstance(context);
      mScanDialog.registerListen(this);
      mScanDialog.show(fm,"scan_fragment");
    }

  }

  @Override
  public void onDeviceSelected(BluetoothDevice bd) {

    devicename = bd.getName();

    // Names containing "xinDer_Ctrl" only change the progress text. The device object passed on is
    // unchanged. A device whose name the system does not know yet has none here.
    if (devicename != null && devicename.contains("xinDer_Ctrl")) {
        devicename = "Vehicle Device";
    }
    showProgressBar(String.format(getString(R.string.connect_with_device_name), devicename));
    BackgroundScanAutoConnected.getInstance().stopAutoConnect();
    BackgroundScanAutoConnected.getInstance().connectDevice(bd);
  }

  /**
   * Connects to a remembered device by turning its stored address into a BluetoothDevice through
   * the GlobalGatt adapter, after stopping auto-connect.
   */
  public void onDeviceSelected(DeviceModel deviceModel) {
    showProgressBar(String.format(getString(R.string.connect_with_device_name), deviceModel.getName()));
    BackgroundScanAutoConnected.getInstance().stopAutoConnect();
    BackgroundScanAutoConnected.getInstance().connectDevice(GlobalGatt.getInstance().getBluetoothAdapter().getRemoteDevice(deviceModel.getAddress()));
  }

  /**
   * Re-reads the record by address and edits that stored copy, so a record for the address must
   * exist. The entered text is saved as the new name and the list is rebuilt to show it.
   */
  public void showChangeNameDialog(DeviceModel deviceModel) {
    final DeviceModel historyDeviceModel = HistoryManager.getDeviceInfo(context, deviceModel.getAddress());
    final String name = historyDeviceModel.getName();
    DialogUtils.showEditDialog(context, getString(R.string.modify_name), name, new OnOptionEditDialogClickListener() {
      @Override
      public void onClick(Dialog dialog, View v, String editText) {
        historyDeviceModel.setName(editText);
        HistoryManager.saveDeviceInfo(context, historyDeviceModel);
        initValues();
      }
    });
  };

  @Override
  public void onProgressTimeoutFired() {
    ToastUtils.getInstance().showToast(context, R.string.progress_bar_timeout);
    BackgroundScanAutoConnected.getInstance().closeConnect();
  }
}
