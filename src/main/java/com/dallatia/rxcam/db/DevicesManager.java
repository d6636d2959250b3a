/*
 * Keeps the in-memory set of devices, keyed by database id, and drives login and logout through
 * the SCDevice singleton. The constructor initialises SCDevice and registers with DataUpdater,
 * which reports login results through ViewInfoUpdate. That callback finds the device by DVR id and
 * either marks it logged in with channel count and type, or stores the failure code. deviceLogin
 * resolves the address, assigns the DVR id, starts the login and adds the device to the map.
 */
package com.dallatia.rxcam.db;

import android.util.SparseArray;

import com.dallatia.rxcam.network.PlayInfo;
import com.dallatia.rxcam.network.SCDevice;
import com.dallatia.rxcam.util.DDNSHttpQuery;
import com.dallatia.rxcam.util.DataObserver;
import com.dallatia.rxcam.viewidget.DataUpdater;

import java.util.List;
import java.util.Map;

public class DevicesManager implements DataObserver {
	
	private static DevicesManager devicesManager = null;
	/**
	 * Keyed by getDevDBid; lookups by DVR id or by name scan every value in turn.
	 */
	private SparseArray<EyeHomeDevice> devicesMap = new SparseArray<EyeHomeDevice>();
	public SCDevice scDevice = null;

	private DevicesManager() {
		scDevice = SCDevice.getInstance();
		scDevice.init();
		DataUpdater.getInstance().registerObserver(this);
	}
	
 	public synchronized static DevicesManager getInstance() {
		if (devicesManager == null)	devicesManager = new DevicesManager();
		return devicesManager;
	}
 	
	@Override
	public void ViewInfoUpdate(int cmdType, int cmdSubType, int channel, int dvrId, int value) {
		// cmdSubType is the result code and dvrId the device id. Events for ids not in the map are
		// ignored.
		if (cmdType == 0) { // 登陆状态变更
			boolean found = false;
			EyeHomeDevice eqpt = null;
			int iSize = devicesMap.size();
			// After the loop, eqpt refers to the match only when found is true.
			for (int i = 0; i < iSize; i++) {
				eqpt = devicesMap.valueAt(i);
				if (eqpt == null) 	continue;
				if (eqpt.getDvrId() == dvrId){
					found = true;
					break;
				}
			}
			
			if (found == true) {
				if (cmdSubType == PlayInfo.NetMsgLoginSuccess.getValue()) {
					int num;
					eqpt.setLogined(true);
					// A stored channel count of 0 is replaced by the count SCDevice reports, but
					// only if that count is positive.
					if (eqpt.getChannelNum() == 0){
						num = scDevice.getChannelNum(dvrId);
						if (num > 0) 
							eqpt.setChannelNum(num);
					}
					num = scDevice.getDeviceType(dvrId);
					eqpt.setDeviceType(num);
				} else {
					eqpt.setLogined(false);
					eqpt.setConnectStatus(cmdSubType);
				}
			}
		}
	}
	
	public void addDeviceToMap(int key, EyeHomeDevice eqpt) {
		// Keeps the first device put under a key; later devices with the same key are dropped.
		if (devicesMap.indexOfKey(key) < 0) {
			devicesMap.put(key, eqpt);
		}
	}

	public void deleteAllDevices() {
		System.out.println("deleteAllDevices");
		devicesMap.clear();
	}

	@Override
	public void viewUpdate(int flag, int jidx) {

	}

	public int deviceLogin(EyeHomeDevice eqpt) {
		int ret = 0;
		if (eqpt == null) return -1;
		int key = eqpt.getDevDBid();
		String ddnsid = eqpt.getDdnsid();
		String ip = eqpt.getDevIP();
		int port = eqpt.getDevicePort();
		// With DDNS, the DVR id is requested with the DDNS id and the app's unique string. The
		// address comes from the HTTP lookup, whose list under the DDNS id holds the IP at index 0
		// and the port at index 1.
		if(eqpt.isUseDDNSid()){
			eqpt.setDvrId(scDevice.getDeviceId(ddnsid, ApplicationAttr.AppendUniqueString));
			DDNSHttpQuery httpQuery=new DDNSHttpQuery();
			Map<String, List<String>> mList=httpQuery.getQueryResult(ddnsid);
			// A failed lookup returns -1 before any login, and the device is not added to the map.
			if(mList==null){
				return -1;
			}
			
			List<String>  mList2=mList.get(ddnsid);
			ip=mList2.get(0);
			port=Integer.parseInt(mList2.get(1));
		} else {
			// Without DDNS, the id is requested with the stored IP and the port as text.
			eqpt.setDvrId(scDevice.getDeviceId(ip, String.valueOf(port)));
		}

		String[] arraysEqpt = {ip, String.valueOf(port), eqpt.getUsrName(), eqpt.getUsrPassword()};
		// A null password is sent as a single space.
		if (arraysEqpt[3] == null) arraysEqpt[3] = " "; 
			ret = scDevice.loginDevice(arraysEqpt[0], arraysEqpt[1], arraysEqpt[2], arraysEqpt[3], ddnsid, 0);
			// The device is added whatever loginDevice returned, so later logout and status checks
			// can find it.
			if (devicesMap.indexOfKey(key) < 0) {
				devicesMap.put(key, eqpt);
			}
		return ret;
	}
	
	public void deviceLogout(EyeHomeDevice eqpt) {
		if (scDevice == null) return;
		int key = eqpt.getDevDBid();
		// Only devices present in the map are logged out; the entry itself stays, unlike the
		// two-argument form.
		if (devicesMap.indexOfKey(key) < 0) return;
		scDevice.logoutDevice(eqpt.getDvrId());
	}
	
	public void deviceLogout(EyeHomeDevice eqpt, int id) {
		deviceLogout(eqpt);
		// Removes the entry after logout; a device not in the map is left unchanged by both steps.
		devicesMap.remove(eqpt.getDevDBid());
	}

	public boolean isDeviceLogined(int key) {
		EyeHomeDevice eqpt = devicesMap.get(key);
		if (eqpt != null)
			return eqpt.isLogined();
		else
			return false;
	}

	/**
	 * Returns null rather than an empty array when the map is empty; values come in ascending key
	 * order, as SparseArray keeps its keys sorted.
	 */
	public EyeHomeDevice[] getAllDevices() {
		EyeHomeDevice eqpts[] = null;
		
		int iSize = devicesMap.size();
		if (iSize > 0) {
			eqpts = new EyeHomeDevice[iSize];
			for(int i = 0; i < iSize; i++) {
				eqpts[i] = devicesMap.valueAt(i);
            }
		}
		return eqpts;
	}
	
	public EyeHomeDevice getCertainDevice(int dvrID) {
		EyeHomeDevice eqpt = null;

		int iSize = devicesMap.size();
		
		for (int i = 0; i < iSize; i++) {
			eqpt = devicesMap.valueAt(i);
			// Returns the first device, in key order, whose DVR id matches.
			if (eqpt.getDvrId() == dvrID) {
				return eqpt;
			}
		}
		
		return null;
	}
	
	public EyeHomeDevice getCertainDevice(int position, String name) {
		// A non-negative position indexes the map's key order directly, and the name is then
		// ignored.
		if (position >= 0) {
			return devicesMap.valueAt(position);
		}
		if (name == null) {
			return null;
		}
		
		int iSize = devicesMap.size();
		for (int i = 0; i < iSize; i++) {
			EyeHomeDevice eqpt = devicesMap.valueAt(i);
			if (eqpt.getDeviceName().equals(name)) {
				return eqpt;
			}
		}
		
		return null;
	}

	public void insertDevice(EyeHomeDevice eqpt) {
		if (eqpt == null) {
			return ;
		}

		int key = eqpt.getDevDBid();
		if (devicesMap.indexOfKey(key) < 0) {
			devicesMap.put(key, eqpt);
		}
	}

	public void insertDevices(EyeHomeDevice[] eqpts) {
		if (eqpts == null) {
			return ;
		}
		

		for (int i = 0; i < eqpts.length; i++) {
			// Devices whose key is already present are skipped, so existing entries are never
			// replaced.
			int key = eqpts[i].getDevDBid();
			if (devicesMap.indexOfKey(key) < 0) {
				devicesMap.put(key, eqpts[i]);
			}
		}
	}
}
