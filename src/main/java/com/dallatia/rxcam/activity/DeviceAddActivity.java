/*
 * Runs the screen for adding a camera device or editing a stored one: it checks the form, writes
 * the device to the dvr_usr and channelinfo tables, logs the device in and then opens live view.
 * onCreate builds the views, the handler and the header buttons and registers the activity as a
 * DataObserver; when the launching intent has extras it loads the named device through
 * initDeviceInfo, otherwise it starts from a new EyeHomeDevice. The save button runs
 * saveDeviceInfo, which calls checkDataCorrect, and only on success runs loginDevice. Login
 * results come back through ViewInfoUpdate and are posted to the handler, which updates the
 * status, may offer a password change and finally starts LiveActivity. checkDataCorrect fills
 * deviceName, deviceIP, devicePort and the other fields that saving and login read, so it must run
 * before either.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.ApplicationAttr;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;
import com.dallatia.rxcam.decode.CaptureActivity;
import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;

/**
 * As a DataObserver registered with DataUpdater, the activity receives the device login
 * notifications in ViewInfoUpdate.
 */
public class DeviceAddActivity extends Activity implements DataObserver {
    private EditText deviceNameText;
    private Spinner loginMode;
    private TableRow loginDDNSid_row, loginAddress_row, loginPort_row;
    private EditText deviceDDNSidText;
    private EditText deviceIPText;
    private EditText devicePortText;
    private EditText usrNameText;
    private EditText usrPasswordText;
    private EditText chnumText;
    private TextView devConnStatusText;
    private ImageButton openCameraBut;

    /**
     * Set by the save button and cleared by every activity result; a successful login opens
     * LiveActivity only while this is true.
     */
    private boolean toLivePlayPage;
    /**
     * True while the change-password dialog or UpdatePasswdActivity is pending; it holds back the
     * move to live view.
     */
    private boolean onPasswordChanging;
    /**
     * Once true, the default-password prompt is not offered again for later login results.
     */
    private boolean passwordChanged;
    private boolean fromDevice = false;
    private boolean isDDNSMode = false;
    /**
     * Stops a second DDNS login thread from starting while one runs; it is written from both the
     * UI thread and the worker thread.
     */
    private volatile boolean onProcessing = false;

    private String deviceName = "";
    private String deviceDDNSID = null;
    private String deviceIP = "";
    private String usrName = "";
    private String usrPassword = "";
    
    private int devicePort = 0;
    private int chnum = 0;
    /**
     * Id returned by scDevice.getDeviceId for the current address; ViewInfoUpdate drops
     * notifications for any other id.
     */
    private int currDvrId;

    private ArrayAdapter<String> loginModeSpinnerAdapter;
    private DevicesManager devManager;
    private DBhelper dbhelper;
    private SCDevice scDevice;
    /**
     * Package-private because UpdatePasswordClickListener reads the device name from it.
     */
    EyeHomeDevice currDevice;
    /**
     * Holds the name and channel count last written to the database, so a save can tell whether
     * the device was renamed or its channel count changed.
     */
    private InnerDeviceInfo innerDeviceInfo;
    /**
     * Stays null until initHandler and is set back to null in onDestroy.
     */
    private Handler handler;

    public DeviceAddActivity() {
        super();
        devManager = DevicesManager.getInstance();
        dbhelper = DBhelper.getInstance(this);
        this.handler = null;
    }

    /**
     * Used both as the request code for UpdatePasswdActivity and as the result code
     * onActivityResult expects from it.
     */
    final public int UPDATE_PASSWORD = 200;
    
    /**
     * The scanner is started with request code 100; onActivityResult checks only the result code
     * and puts the decoded text into the DDNS id field.
     */
    View.OnClickListener openCameraButListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
                Intent cameraIntent = new Intent(DeviceAddActivity.this, CaptureActivity.class);
                startActivityForResult(cameraIntent, 100);
		}
   };
   
   /**
    * Snapshot of the stored name and channel count, filled by initDeviceInfo and refreshed after
    * each save.
    */
   class InnerDeviceInfo {
        String preDeviceName;
        int preChNum;

        public int getPreChNum() {
            return preChNum;
        }

        public String getPreDeviceName() {
            return preDeviceName;
        }

        public void setPreChNum(int preChNum) {
            this.preChNum = preChNum;
        }

        public void setPreDeviceName(String preDeviceName){
        	this.preDeviceName = preDeviceName;
        }

    }

    /**
     * Returns 0 when the form is valid and -1 otherwise, filling the fields as it goes. The checks
     * run in order: name, then the DDNS id or the address, then port, user name, password and
     * channel count. Every failure shows a toast except an empty address.
     */
    private int checkDataCorrect() {
        int ret = -1;
        deviceName = deviceNameText.getText().toString().trim();
        // An empty name or the word ERROR in any letter case is rejected.
        if ("".equals(deviceName) || "ERROR".equalsIgnoreCase(deviceName)) {
            Toast.makeText(DeviceAddActivity.this, R.string.device_name_incorrect, Toast.LENGTH_SHORT).show();
        } else {
            if (isDDNSMode) {
                deviceDDNSID = deviceDDNSidText.getText().toString().trim();
                // The DDNS id must be non-empty and pass AppUtil.checkStrIsNumChar.
                if (deviceDDNSID.length() == 0 || !AppUtil.checkStrIsNumChar(deviceDDNSID)) {
                    Toast.makeText(DeviceAddActivity.this, R.string.device_ip_incorrect, Toast.LENGTH_SHORT).show();
                    return ret;
                }
            } else {
                deviceIP = deviceIPText.getText().toString().trim();
                if (deviceIP.length() == 0)
                    return ret;
                // Only an address whose last character is a digit is checked as an IP address; a
                // host name ending in a letter passes without that check.
                if (Character.isDigit(deviceIP.charAt(deviceIP.length() - 1)) && !checkIPAddress(deviceIP)) {
                    Toast.makeText(DeviceAddActivity.this, R.string.device_ip_incorrect, Toast.LENGTH_SHORT).show();
                    return ret;
                }
            }

            // The port is read and checked in DDNS mode too, although its row is hidden there.
            String port = devicePortText.getText().toString().trim();
            if (isDDNSMode) {
            }
            if ("".equals(port)) {
                Toast.makeText(DeviceAddActivity.this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
            } else {
                // More than five digits cannot be a port and would overflow the int parse.
                devicePort = port.length() > 5 ? 0 : Integer.parseInt(port);
                // Accepts 1025 to 65535: "554" is rejected, "8000" is accepted, and "123456"
                // becomes 0 and is rejected.
                if (!(devicePort > 1024 && devicePort <= 65535)){
                    Toast.makeText(DeviceAddActivity.this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
                }else{
                    
                    usrName = usrNameText.getText().toString().trim();
                    if ("".equals(usrName) || !AppUtil.checkStrIsNumCharSymbol(usrName)) {
                        Toast.makeText(DeviceAddActivity.this, R.string.device_username_incorrect, Toast.LENGTH_SHORT).show();
                    } else {
                        usrPassword = usrPasswordText.getText().toString().trim();
                        String chnumStr = chnumText.getText().toString().trim();
                        // An empty channel field is stored as 0 channels.
                        chnum = "".equals(chnumStr) ? 0 : Integer.parseInt(chnumStr);
                        if (usrPassword != null)
                            ret = 0;
                    }
                    
                }
            }

        }

        return ret;

    }

    private boolean checkIPAddress(String ip) {

        return AppUtil.IPisCorrect(ip);

    }

    /**
     * Finds the dvr_usr row id for a name, returning -1 when no row matches; it is used after an
     * insert to learn the id the database assigned.
     */
    private int getDeviceDBid(String deviceName) {
        String _deviceName = AppUtil.sqliteEscape(deviceName);
        int ret = -1;
        Cursor cur = dbhelper.getSqlDB().rawQuery("select id from dvr_usr where devicename='" + _deviceName + "'", null);
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            ret = cur.getInt(0);
        }

        if (null != cur) {
            cur.close();
        }

        return ret;
    }

    /**
     * Only runs when the screen was opened for an existing device. It copies the stored device
     * into the form and selects spinner item 1 for DDNS or item 0 for the address, matching the
     * spinner listener's mapping.
     */
    private void initDeviceInfo(String deviceName) {
        if (fromDevice) {
            currDevice = devManager.getCertainDevice(-1, deviceName);
            currDvrId = currDevice.getDvrId();

            deviceNameText.setText(currDevice.getDeviceName());
            if (currDevice.isUseDDNSid()) {
                isDDNSMode = true;
                showDDNS();
                loginMode.setSelection(1);
                if (!"".equals(currDevice.getDdnsid()))
                    deviceDDNSidText.setText(currDevice.getDdnsid());
            } else {
                isDDNSMode = false;
                showDevIP();
                loginMode.setSelection(0);
                deviceIPText.setText(currDevice.getDevIP());
            }

            devicePortText.setText(String.valueOf(currDevice.getDevicePort()));
            usrNameText.setText(currDevice.getUsrName());
            usrPasswordText.setText(currDevice.getUsrPassword());
            chnumText.setText(String.valueOf(currDevice.getChannelNum()));
            chnumText.setTextColor(getResources().getColor(R.color.black));
            // Records the loaded name and channel count so a later save can detect a rename or a
            // channel count change.
            innerDeviceInfo.setPreDeviceName(deviceName);
            innerDeviceInfo.setPreChNum(currDevice.getChannelNum());
            if (currDevice.isLogined()) {
                devConnStatusText.setText(R.string.connect_success);
            } else {
                devConnStatusText.setText(R.string.disconnect);
            }

        }

    }

    /**
     * Creates the handler once. Message 0 is a login success, message 1 a login failure with the
     * reason in arg1, and message 2 a duplicate device name.
     */
    private void initHandler() {
        if (null == handler) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 0:
                        devConnStatusText.setText(R.string.connect_success);
                        // Asks scDevice for the channel count of the logged-in device; only a
                        // positive count replaces the one on screen and in currDevice.
                        int n = scDevice.getChannelNum(currDvrId);
                        if (n > 0) {
                            currDevice.setChannelNum(n);
                            if(fromDevice){
                                innerDeviceInfo.setPreChNum(n);
                            }
                            chnumText.setText(String.valueOf(n));
                            chnumText.setTextColor(getResources().getColor(R.color.black));
                        }

                        if (!passwordChanged && !onPasswordChanging) {
                            // A device still on the default password is offered the change. Declining
                            // runs this login result again without the offer.
                            if (ApplicationAttr.DefaultPassword.equals(usrPassword)) {
                                onPasswordChanging = true;
                                new AlertDialog.Builder(DeviceAddActivity.this).setTitle(R.string.notice).setMessage(R.string.need_change_password).setCancelable(false)
                                        .setPositiveButton(R.string.confirm, new UpdatePasswordClickListener(DeviceAddActivity.this, isDDNSMode ? deviceDDNSID : deviceIP,
                                                isDDNSMode ? ApplicationAttr.AppendUniqueString : String.valueOf(devicePort)))
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                passwordChanged = true;
                                                onPasswordChanging = false;
                                                // Declining marks the password as handled and
                                                // repeats message 0, so the rerun skips the prompt
                                                // and can go on to live view.
                                                handler.sendEmptyMessage(0);
                                            }
                                        }).show();
                            }
                        }

                        // Live view opens only when no password change is pending and the save
                        // button started this login.
                        if (!onPasswordChanging && toLivePlayPage) {
                            Intent _intent = new Intent();
                            // The login-finished broadcast is sent before LiveActivity starts;
                            // LiveActivity receives the device name and channel count in the
                            // extras.
                            _intent.setAction(ApplicationAttr.DEVICE_LOGIN_FINISH_ACTION);
                            DeviceAddActivity.this.sendBroadcast(_intent);
                            Intent intent = new Intent(DeviceAddActivity.this, LiveActivity.class);
                            Bundle b = new Bundle();
                            b.putString("name", currDevice.getDeviceName());
                            b.putInt("count", currDevice.getChannelNum());
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                        }

                        break;
                    case 1:
                        // Only these three failure codes change the status text; any other code
                        // leaves it as it was.
                        if (msg.arg1 == PlayInfo.NetMsgLoginPasswordError.getValue()) {
                            devConnStatusText.setText(R.string.connect_password_err);
                        } else if (msg.arg1 == PlayInfo.NetMsgLoginNoUserName.getValue()) {
                            devConnStatusText.setText(R.string.connect_usrname_err);
                        } else if (msg.arg1 == PlayInfo.NetMsgLoginFail.getValue()) {
                            devConnStatusText.setText(R.string.connect_fail);
                        }
                        break;
                        case 2:
                            Toast.makeText(DeviceAddActivity.this, R.string.duplicate_name, Toast.LENGTH_LONG).show();
                            break;
                    default:
                        break;
                    }
                }
            };
        }
    }

    private void initView() {
        deviceNameText = (EditText) this.findViewById(R.id.dev_name_text);
        loginMode = (Spinner) this.findViewById(R.id.dev_login_mode_spinner);
        loginModeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.loginModeArray));
        loginModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loginMode.setAdapter(loginModeSpinnerAdapter);
        loginMode.setSelection(0);
        // Position 0 shows the address and port rows; any other position shows the DDNS id row.
        loginMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    showDevIP();
                    isDDNSMode = false;
                } else {
                    showDDNS();
                    isDDNSMode = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        loginDDNSid_row = (TableRow) this.findViewById(R.id.login_ddns_id_row);
        loginAddress_row = (TableRow) this.findViewById(R.id.dev_ip_text_row);
        loginPort_row = (TableRow) this.findViewById(R.id.dev_port_text_row);
        deviceDDNSidText = (EditText) this.findViewById(R.id.dev_ddns_id_text);
        deviceIPText = (EditText) this.findViewById(R.id.dev_ip_text);
        devicePortText = (EditText) this.findViewById(R.id.dev_port_text);
        devicePortText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String port = s.toString();
                // Warns as the user types when the port has more than five characters or exceeds
                // 65535; checking the length first keeps a long number such as "9999999999" from
                // reaching parseInt.
                if (!port.equals("") && (port.length() > 5 || Integer.parseInt(port) > 65535)) {
                    Toast.makeText(DeviceAddActivity.this, R.string.device_port_incorrect, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        usrNameText = (EditText) this.findViewById(R.id.dev_username_text);
        usrPasswordText = (EditText) this.findViewById(R.id.dev_passwd_text);
        chnumText = (EditText) this.findViewById(R.id.dev_chnum_text);
        devConnStatusText = (TextView) this.findViewById(R.id.dev_connect_status_text);
        openCameraBut = (ImageButton) this.findViewById(R.id.openCameraBut);
		openCameraBut.setOnClickListener(openCameraButListener);

    }

    /**
     * Counts the dvr_usr rows with this name. A match posts message 2 so the duplicate toast is
     * shown through the handler, and the method returns true.
     */
    private boolean isDeviceNameDuplicate(String name) {
        String sql = "select count(*) from dvr_usr where devicename='" + AppUtil.sqliteEscape(name) + "'";
        Cursor cursor = dbhelper.getSqlDB().rawQuery(sql, null);
        if (null != cursor && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            if (cursor.getInt(0) >= 1) {
                cursor.close();
                handler.sendEmptyMessage(2);
                return true;
            }
        }

        if (null != cursor) {
            cursor.close();
            cursor = null;
        }

        return false;
    }

    /**
     * Clears the channel field to its hint, computes currDvrId and then starts the login. A DDNS
     * login runs on a background thread, while an address login is called directly on the calling
     * thread. The result arrives later through ViewInfoUpdate.
     */
    private void loginDevice() {
        chnumText.setHint(R.string.eight);
        chnumText.setText("");
        chnumText.setTextColor(getResources().getColor(R.color.mainbg));
        if (isDDNSMode) {
            // currDvrId is set before the login starts so that ViewInfoUpdate can match the
            // notifications for this device.
            currDvrId = scDevice.getDeviceId(deviceDDNSID, ApplicationAttr.AppendUniqueString);
        } else {
            currDvrId = scDevice.getDeviceId(deviceIP, String.valueOf(devicePort));
        }

        if (isDDNSMode) {
            if (!this.onProcessing) {

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        onProcessing = true;
                        // A -1 from deviceLogin is reported as NetMsgLoginFail, which the handler
                        // shows as connect_fail.
                        if (devManager.deviceLogin(currDevice) == -1) {
                            Message msgFail = Message.obtain();
                            msgFail.what = 1;
                            msgFail.arg1 = PlayInfo.NetMsgLoginFail.getValue();
                            // The handler is null after onDestroy, so a thread that finishes after
                            // the screen closes posts nothing.
                            if (handler != null) {
                                handler.sendMessage(msgFail);
                            }
                        }
                        onProcessing = false;
                    }
                };
                // Setting the flag before start, not only inside run, rejects a second click made
                // before the thread begins.
                onProcessing = true;
                t.start();
            }
        } else {
            devManager.deviceLogin(currDevice);
        }
        devConnStatusText.setText(R.string.connect_start);
    }

    /**
     * Returns -1 when the form is invalid or the name is already used, and 0 otherwise. An
     * existing device is updated by its database id; a new device is inserted, its id is looked up
     * and it is added to devManager.
     */
    private int saveDeviceInfo() {

        int ret = 0;
        if (checkDataCorrect() == -1) {
            ret = -1;
        } else {
            String _deviceName = AppUtil.sqliteEscape(deviceName);
            String _usrName = AppUtil.sqliteEscape(usrName);
            String _usrPassword = AppUtil.sqliteEscape(usrPassword);
            // Host names are free text, so quotes must be doubled before building the SQL
            String _deviceIP = deviceIP.replace("'", "''");
            if (fromDevice) {
                // The duplicate check runs only when the name changed, so saving under the
                // unchanged name does not match its own row.
                if (!deviceName.equals(this.innerDeviceInfo.getPreDeviceName()) && isDeviceNameDuplicate(deviceName)) {
                    ret = -1;
                } else {
                    String updatesql = null;
                    if (isDDNSMode) {
                        updatesql = "update dvr_usr set devicename='" + _deviceName + "',deviceport=" + devicePort + ",usrname='" + _usrName + "',usrpwd='" + _usrPassword + "',chnum=" + chnum + ",ddnsid='"
                                + deviceDDNSID + "',useddnsid=1 where id='" + currDevice.getDevDBid() + "'";
                        currDevice.setDdnsid(deviceDDNSID);
                        currDevice.setUseDDNSid(true);

                    } else {
                        updatesql = "update dvr_usr set devicename='" + _deviceName + "',deviceip='" + _deviceIP + "',deviceport=" + devicePort + ",usrname='" + _usrName + "',usrpwd='" + _usrPassword
                                + "',chnum=" + chnum + ", ddnsid='',useddnsid=0 where id='" + currDevice.getDevDBid() + "'";

                        currDevice.setDeviceIP(deviceIP);
                        currDevice.setDdnsid("");
                        currDevice.setUseDDNSid(false);
                    }
                    dbhelper.getSqlDB().execSQL(updatesql);
                    // The channelinfo rows are rebuilt only when the name or the channel count
                    // changed: rows under the old name are deleted and one row is added per
                    // channel under the new name, so chnum 4 gives rows 1 to 4.
                    if (!deviceName.equals(this.innerDeviceInfo.getPreDeviceName()) || chnum != this.innerDeviceInfo.getPreChNum()) {

                        dbhelper.getSqlDB().execSQL("delete from channelinfo where devicename='" + AppUtil.sqliteEscape(this.innerDeviceInfo.getPreDeviceName()) + "';");
                        for (int i = 1; i <= chnum; i++) {

                            dbhelper.getSqlDB().execSQL(
                                    "insert into channelinfo values(null,'" + _deviceName + "', '" + i + "', '" + i + "', '','','','','','');");
                        }

                    }
                   fromDevice = true;
                   currDevice.setDeviceName(deviceName);
                   currDevice.setDevicePort(devicePort);
                   currDevice.setUsrName(usrName);
                   currDevice.setUsrPassword(usrPassword);
                   currDevice.setChannelNum(chnum);
                   // Refreshing the snapshot makes the next save compare against what was just
                   // written.
                   innerDeviceInfo.setPreDeviceName(deviceName);
                   innerDeviceInfo.setPreChNum(chnum);
                 
                }

            } else {
                if (isDeviceNameDuplicate(deviceName))
                    ret = -1;
                else {
                    String insertsql = null;
                    if (isDDNSMode) {
                        insertsql = "insert into dvr_usr values(null,'" + _deviceName + "','','" + devicePort 
                                + "','" + _usrName + "','" + _usrPassword + "','" + chnum + "','" + deviceDDNSID 
                                + "','1'); ";
                        currDevice.setDdnsid(deviceDDNSID);
                        currDevice.setUseDDNSid(true);
                    } else {
                        
                        insertsql = "insert into dvr_usr values(null,'" + _deviceName + "','" + _deviceIP + "','" + devicePort 
                                + "','" + _usrName + "','" + _usrPassword + "','" + chnum + "','','0'); ";
                        
                        currDevice.setDeviceIP(deviceIP);
                        currDevice.setUseDDNSid(false);
                    }

                    dbhelper.getSqlDB().execSQL(insertsql);
                    // Removes any channel rows left under this name before inserting one row for
                    // each channel.
                    dbhelper.getSqlDB().execSQL("delete from channelinfo where devicename='" + _deviceName + "';");
                    for (int i = 1; i <= chnum; i++) {

                        dbhelper.getSqlDB().execSQL(
                                "insert into channelinfo values(null,'" + _deviceName + "', '" + i + "', '" + i + "', '','','','','','');");
                    }
                       
                    currDevice.setDeviceName(deviceName);
                    currDevice.setDevicePort(devicePort);
                    currDevice.setUsrName(usrName);
                    currDevice.setUsrPassword(usrPassword);
                    // The in-memory channel count starts at 0 and is set from the device when a
                    // login succeeds with a positive count.
                    currDevice.setChannelNum(0);
                    // The insert passes null for the id, so the assigned id is looked up by the
                    // name, which the duplicate check has made unique.
                    int dvrRecordId = getDeviceDBid(deviceName);
                    if (-1 != dvrRecordId) {
                        currDevice.setDevDBid(dvrRecordId);
                    }
                    devManager.insertDevice(currDevice);
                    // From now on a further save on this screen takes the update path instead of
                    // inserting a second row.
                    fromDevice = true;
                    innerDeviceInfo.setPreDeviceName(deviceName);
                    innerDeviceInfo.setPreChNum(0);
                }

            }
        }

        return ret;

    }

    /**
     * The left header button closes the screen without saving; the right one saves and then logs
     * in.
     */
    private void setHeadListener() {
        HeadLayout mHead = (HeadLayout) this.findViewById(R.id.deviceadd_head);
        mHead.setTitle(R.string.undo, R.string.menu_device_title, R.string.save);

        mHead.undo_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        mHead.next_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A login is started only when the save succeeded.
                if (saveDeviceInfo() != -1) {
                    toLivePlayPage = true;
                    loginDevice();
                }
            }
        });
    }

    private void showDDNS() {

        loginDDNSid_row.setVisibility(View.VISIBLE);
        loginAddress_row.setVisibility(View.GONE);
        loginPort_row.setVisibility(View.GONE);
    }

    private void showDevIP() {
        loginDDNSid_row.setVisibility(View.GONE);
        loginAddress_row.setVisibility(View.VISIBLE);
        loginPort_row.setVisibility(View.VISIBLE);
    }

    /**
     * Views are built before initDeviceInfo writes to them, and the handler exists before anything
     * can post to it. innerDeviceInfo is created before initDeviceInfo fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deviceadd);
        this.initView();
        this.initHandler();
        this.setHeadListener();
        // The observer is registered here and removed in onDestroy.
        DataUpdater.getInstance().registerObserver(this);
        Bundle bundle = getIntent().getExtras();
        innerDeviceInfo = new InnerDeviceInfo();
        if (bundle != null) {
            fromDevice = true;
            deviceName = bundle.getString("devicename");
            this.initDeviceInfo(deviceName);
        }

        scDevice = SCDevice.getInstance();

        scDevice.init();

        // Without extras the screen adds a new device, so it works on a fresh EyeHomeDevice.
        if (!fromDevice) {
            currDevice = new EyeHomeDevice();
        }

    }

    /**
     * RESULT_OK carries a scanned DDNS id, UPDATE_PASSWORD carries a new password, and any other
     * result ends a pending password change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Activity.RESULT_OK == resultCode) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("decode_content");
            deviceDDNSidText.setText(scanResult);
        } else if (UPDATE_PASSWORD == resultCode) {
            Bundle bundle = data.getExtras();
            String newPassword = bundle.getString("passwd");
            String deviceName = bundle.getString("devicename");
            String _newPassword = AppUtil.sqliteEscape(newPassword);
            String _deviceName = AppUtil.sqliteEscape(deviceName);
            // Stores the new password in the device's dvr_usr row, found by its name.
            String sql = "update dvr_usr set usrpwd='" + _newPassword + "' where devicename='" + _deviceName + "'";
            dbhelper.getSqlDB().execSQL(sql);
            usrPasswordText.setText(newPassword);
            usrPassword = newPassword;
            currDevice.setUsrPassword(newPassword);
            passwordChanged = true;
            onPasswordChanging = false;
            // Logs in again with the new password. toLivePlayPage is cleared just below, so this
            // login does not open live view by itself.
            loginDevice();
        } else {
        	/*It means password dialog return */
            if(onPasswordChanging){
                // Both flags are reset so the next successful login offers the password change
                // again.
                passwordChanged = false;
                onPasswordChanging = false;
            }  
        }
        toLivePlayPage = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops notifications, closes the database helper and sets the handler to null so that pending
     * background work posts nothing.
     */
    @Override
    protected void onDestroy() {
        DataUpdater.getInstance().unRegisterObserver(this);
        if (null != dbhelper) {
            dbhelper.close();
        }

        handler = null;
        super.onDestroy();
    }


    /**
     * Ignores notifications whose cmdType is not 0 or whose device id is not currDvrId.
     * NetMsgLoginSuccess becomes message 0 and any other subtype becomes message 1 carrying the
     * subtype in arg1. The screen update itself is done in the handler.
     */
    @Override
    public void ViewInfoUpdate(int cmdType, int cmdSubType, int channel, int dvrId, int value) {

        if (0 != cmdType)
            return;
        if (currDvrId != dvrId)
            return;
        Message msg = new Message();
        if (cmdSubType == PlayInfo.NetMsgLoginSuccess.getValue()) {
            msg.what = 0;
        }else {
            msg.what = 1;
        }
        msg.arg1 = cmdSubType;
        handler.sendMessage(msg);

    }

    @Override
    public void viewUpdate(int command, int attachment) {
    }
}
