/*
 * Edits one device channel's video settings: its name, resolution, maximum bitrate, frame rate and
 * audio. onCreate reads the device name and zero-based channel number from the launching intent.
 * It then wires three spinners and a toggle so that each user change is written into setParams,
 * and calls reloadChannelInfo. The reload asks the device through SCDevice and falls back to the
 * local channelinfo table when the network check or the request fails. A successful network read
 * is written back to that table, cloned into setParams and shown on screen. The header's save
 * button sends setParams to the device and, on success, reloads.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.customwidget.HeadLayout;
import com.dallatia.rxcam.db.DBhelper;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.network.ChannelParam;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.AppUtil;

import java.io.UnsupportedEncodingException;

public class ChannelInfoSetActivity extends Activity
{
    /**
     * chnumText shows the one-based channel number and is filled once in onCreate; chnameText
     * holds the name that is encoded with string2Buf on save.
     */
    EditText chnumText = null;
    EditText chnameText = null;
    private String deviceIp = "";
    private String deviceName = "";
    /**
     * channelNum is the zero-based "chnum" extra, used for network calls and
     * ChannelParam.channelIndex; channelIndex is channelNum + 1, used as the chnum key in the
     * channelinfo table and as the number shown.
     */
    private int channelNum = 0;
    private int channelIndex = 0;

    private ToggleButton audioToggleBtn;
    private Spinner resolution_spinner = null;
    private Spinner bitrate_spinner = null;
    private Spinner framerate_spinner = null;

    /**
     * getParams holds the last loaded values; setParams is the working copy that the widgets edit
     * and save sends. Each reload replaces setParams with a clone of getParams.
     */
    private ChannelParam getParams = null;
    private ChannelParam setParams = null;

    private ArrayAdapter<String> resolutionAdapter = null;
    private ArrayAdapter<String> bitrateAdapter = null;
    private ArrayAdapter<String> framerateAdapter = null;

    private DBhelper dbhelper = null;
    public SQLiteDatabase db = null;
    private SCDevice scDevice = null;

    /**
     * Resolution, bitrate and frame rate are stored and sent as spinner positions, not as these
     * labels: resolution 0 means "D1", bitrate 3 means "32", frame rate 0 means "1". Reordering an
     * array changes what every stored value means.
     */
    private String[] resolution = {"D1", "HD1", "CIF"};
    private String[] bitrate = {"8", "16", "24", "32", "48", "64",
                                "80", "96", "128", "160", "192", "224", "256", "320", "384", "448", "512"
                               };
    private String[] framerate = {"1", "2", "3", "4", "5", "6", "7",
                                  "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25"
                                 };

    /**
     * 字节转字符串函数
     * @param buf
     * @return
     */
    private String buf2String(byte[] buf)
    {
        // Decodes with GB2312 only when the locale string is exactly "zh-CN", otherwise with the
        // platform default charset. trim() strips leading and trailing characters up to U+0020,
        // which includes NUL bytes. If GB2312 is unsupported, "error" is returned.
        String tempS = "error";

        if (AppUtil.getLocaleLanguage().equals("zh-CN"))
        {
            try
            {
                tempS = new String(buf, "gb2312");
            }
            catch (UnsupportedEncodingException e)
            {
                return tempS;
            }
            return tempS.trim();
        }
        else
        {
            tempS = new String(buf);
        }

        return tempS.trim();
    }

    /**
     * 从网络上获取通道的参数设置
     * @return
     */
    private int getChannelInfo_net(ChannelParam channelParam)
    {
        // Returns -1 without a request when scDevice is null; otherwise returns getParam's result,
        // and reloadChannelInfo treats any negative value as failure.
        int deviceid = -1;
        int iRet = -1;

        if (scDevice != null)
        {
            // The device id is looked up by name on every call, using the same -1 lookup mode as
            // ChannelSetActivity.
            deviceid = DevicesManager.getInstance().getCertainDevice(-1, deviceName).getDvrId();
            iRet = scDevice.getParam(deviceid, channelNum, channelParam);
        }

        return iRet;
    }

    /**
     * 判断网络是否畅通
     * @return
     */
    private boolean isNetAvailable()
    {
        return AppUtil.checkNetWorkStatus(this); // 当前网络是否正常
    }

    /**
     * 从本地数据库中获取通道参数信息
     * @param channelParam
     */
    private void loadChannelInfo_DB(ChannelParam channelParam)
    {
        // deviceName passes through AppUtil.sqliteEscape before being quoted into the query, and
        // the row is keyed by the one-based channelIndex.
        String strSqlRequest = "select chname, resolution, maxbitrate, framerate,audio from channelinfo where devicename='"
                               + AppUtil.sqliteEscape(deviceName) + "' AND chnum=" + channelIndex;
        Cursor c = db.rawQuery(strSqlRequest, null);

        // With no matching row, channelParam keeps whatever it already held; with several rows,
        // the last row's values win.
        if ((c != null) && (c.getCount() != 0))
        {
            while (c.moveToNext())
            {
                String chName = c.getString(0);
                int resolution = c.getInt(1);
                int maxbitrate = c.getInt(2);
                int fps = c.getInt(3);
                int audio = c.getInt(4);

                channelParam.channelName = string2Buf(chName);
                // Resolution, frame rate and audio are narrowed to bytes to fit ChannelParam;
                // bitrate stays an int.
                channelParam.channelResolution = (byte)resolution;
                channelParam.channelBitrate = maxbitrate;
                channelParam.channelfps = (byte)fps;
                channelParam.channelaudio = (byte)audio;
            }
        }

        // The cursor is closed whether or not any rows were found.
        if (c != null)
        {
            c.close();
        }
    }

    /**
     * 重新加载通道参数
     */
    private void reloadChannelInfo()
    {
        // The network check comes first, so when offline the device is never asked and only cached
        // values are shown.
        boolean isNetSuccess = isNetAvailable();

        if (isNetSuccess)
        {
            int result = getChannelInfo_net(getParams);

            if (result < 0)
            {
                // After a failed network read, the cached row is shown and a toast says the
                // parameters were not obtained.
                loadChannelInfo_DB(getParams);
                Toast.makeText(ChannelInfoSetActivity.this, "未获取到参数", Toast.LENGTH_SHORT)
                .show();
            }
            else
            {
                // Caching the device's values lets a later offline load show them.
                saveChannelInfo_DB(getParams);
            }
        }
        else
        {
            Toast.makeText(ChannelInfoSetActivity.this, "网络无法连接", Toast.LENGTH_SHORT)
            .show();
            loadChannelInfo_DB(getParams);
        }

        try
        {
            // Cloning keeps widget edits from changing getParams. If the clone throws, setParams
            // keeps its previous object.
            setParams = getParams.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        chnameText.setText(buf2String(getParams.channelName));
        // Stored values are used directly as spinner positions, matching how the listeners write
        // them.
        resolution_spinner.setSelection(getParams.channelResolution);
        bitrate_spinner.setSelection(getParams.channelBitrate);
        framerate_spinner.setSelection(getParams.channelfps);

        // Any non-zero audio value checks the toggle; the toggle listener writes back only 1 or 0.
        if (getParams.channelaudio == 0)
        {
            audioToggleBtn.setChecked(false);
        }
        else
        {
            audioToggleBtn.setChecked(true);
        }
    }

    /**
     * 保存通道的参数设置
     * @param channelParam
     */
    private void saveChannelInfo_DB(ChannelParam channelParam)
    {
        String name = AppUtil.sqliteEscape(deviceName);
        // This is an UPDATE only, so if no channelinfo row exists for this device and one-based
        // chnum, nothing is stored. The name is decoded and then escaped, and audio is written as
        // a quoted value.
        String sql = "update channelinfo set chname='" + AppUtil.sqliteEscape(buf2String(channelParam.channelName))
                     + "',resolution=" + channelParam.channelResolution + ",maxbitrate=" + channelParam.channelBitrate
                     + ",framerate=" + channelParam.channelfps + ",audio='" + channelParam.channelaudio + "'" + " where devicename='"
                     + name + "' AND chnum=" + channelIndex;
        db.execSQL(sql);
    }

    /**
     * 向设备发送设置通道的参数设置请求
     * @param channelParam
     * @return
     */
    private int setChannelInfo_net(ChannelParam channelParam)
    {
        // Mirrors getChannelInfo_net: -1 when scDevice is null, otherwise setParam's result, where
        // negative means failure.
        int deviceid = -1;
        int iRet = -1;

        if (scDevice != null)
        {
            deviceid = DevicesManager.getInstance().getCertainDevice(-1, deviceName).getDvrId();
            iRet = scDevice.setParam(deviceid, channelNum, channelParam);
        }

        return iRet;
    }

    /**
     * 初始化标题视图
     */
    private void setHeadListener()
    {
        HeadLayout headLayout = (HeadLayout)findViewById(R.id.deviceadd_head);
        // The left button finishes without sending anything; the right button saves.
        headLayout.setTitle(R.string.undo, R.string.menu_channel_title, R.string.save);
        headLayout.undo_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        headLayout.next_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean isNetSuccess = isNetAvailable();

                if (isNetSuccess)
                {
                    // Only the name is read from the view here; the other fields were already put
                    // into setParams by the widget listeners.
                    String chNameStr = chnameText.getText().toString().trim();

                    setParams.channelName = string2Buf(chNameStr);

                    int result = setChannelInfo_net(setParams);

                    if (result < 0)
                    {
                        Toast.makeText(ChannelInfoSetActivity.this, "设置参数失败", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(ChannelInfoSetActivity.this, "设置参数成功", Toast.LENGTH_SHORT)
                        .show();
                        // Reloading re-reads the device, so the screen and the cache show what the
                        // device now reports.
                        reloadChannelInfo();
                    }
                }
                else
                {
                    Toast.makeText(ChannelInfoSetActivity.this, "网络无法连接", Toast.LENGTH_SHORT)
                    .show();
                }
            }
        });
    }

    /**
     * 字符串转字节函数
     * @param s
     * @return
     */
    private byte[] string2Buf(String s)
    {
        byte[] b;
        // Encodes like buf2String in reverse: GB2312 for "zh-CN", default charset otherwise. If
        // GB2312 is unsupported, the bytes of "error" are used.
        String tempS = s.trim();

        if (AppUtil.getLocaleLanguage().equals("zh-CN"))
        {
            try
            {
                b = tempS.getBytes("gb2312");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();

                b = "error".getBytes();
            }
        }
        else
        {
            b = tempS.getBytes();
        }
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channelinfo);

        Intent mIntent = this.getIntent();

        if (null != mIntent)
        {
            Bundle bl = mIntent.getExtras();

            if (null != bl)
            {
                deviceIp = bl.getString("deviceip");
                deviceName = bl.getString("devicename");
                channelNum = bl.getInt("chnum");
                // For example, chnum 0 is shown and stored as channel 1. Without extras,
                // deviceName stays "" and both numbers stay 0.
                channelIndex = channelNum + 1;
            }
        }

        // Both parameter objects carry the zero-based channel number the device expects.
        getParams = new ChannelParam();
        setParams = new ChannelParam();
        getParams.channelIndex = channelNum;
        setParams.channelIndex = channelNum;

        scDevice = SCDevice.getInstance();
        // The SDK is initialised before reloadChannelInfo makes any network call.
        scDevice.init();

        dbhelper = DBhelper.getInstance(ChannelInfoSetActivity.this);
        // db must be set before reloadChannelInfo, which reads and writes it.
        db = dbhelper.getSqlDB();

        setHeadListener();
        chnumText = (EditText)findViewById(R.id.channel_num);
        chnameText = (EditText)findViewById(R.id.channel_name);
        chnumText.setText(String.valueOf(channelIndex));

        resolution_spinner = (Spinner)findViewById(R.id.channel_resolution);
        bitrate_spinner = (Spinner)findViewById(R.id.channel_maxbitrate);
        framerate_spinner = (Spinner)findViewById(R.id.channel_framerate);

        resolutionAdapter = new ArrayAdapter<String>(this,
                                                     android.R.layout.simple_spinner_item, resolution);

        resolutionAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bitrateAdapter = new ArrayAdapter<String>(this,
                                                  android.R.layout.simple_spinner_item, bitrate);
        bitrateAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        framerateAdapter = new ArrayAdapter<String>(this,
                                                    android.R.layout.simple_spinner_item, framerate);
        framerateAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        audioToggleBtn = (ToggleButton) findViewById(R.id.channel_audio);

        resolution_spinner.setAdapter(resolutionAdapter);
        resolution_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // The position is stored as the resolution code, e.g. "CIF" gives 2.
                setParams.channelResolution = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        bitrate_spinner.setAdapter(bitrateAdapter);
        bitrate_spinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // The position, not the label, becomes the bitrate: "64" gives 5.
                setParams.channelBitrate = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        framerate_spinner.setAdapter(framerateAdapter);
        framerate_spinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // The position, not the label, becomes the frame rate: "25" gives 24.
                setParams.channelfps = (byte)position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        audioToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                if (isChecked)
                {
                    setParams.channelaudio = 1;
                }
                else
                {
                    setParams.channelaudio = 0;
                }
            }
        });

        // Runs last because it fills the text field, spinners and toggle, which must already
        // exist.
        reloadChannelInfo();
    }

    @Override
    protected void onDestroy()
    {
        // The helper is closed with the activity; db is not used after this point.
        if (dbhelper != null)
        {
            dbhelper.close();
        }

        super.onDestroy();
    }
}
