package com.dallatia.rxcam.customwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.activity.ChannelSetActivity.PlayVideoInfo;
import com.dallatia.rxcam.db.DevicesManager;
import com.dallatia.rxcam.db.EyeHomeDevice;

import java.util.List;

/**
 * Devices as groups, their channels as children. The lists are the caller's own, read at every
 * bind, so the caller refills them and calls notifyDataSetChanged. A group shows whether its
 * device is logged in; a child that is already playing is shown highlighted.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private List<String> groupList;
	private List<List<PlayVideoInfo>> childList;
	/**
	 * Request code 4 asks for a device only, so no group lists channels.
	 */
	private int requestCode = -1;

	public ExpandableAdapter(Context context, List<String> groupList,
			List<List<PlayVideoInfo>> childList) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.groupList = groupList;
		this.childList = childList;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (requestCode == 4) {
			return 0;
		}
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.live_expandble_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.channel_icon_view);
			holder.text = (TextView) convertView.findViewById(R.id.live_devicelist_channel_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String deviceName = groupList.get(groupPosition);
		holder.text.setText(deviceName);

		// Read at every bind, so the caller's periodic refresh shows logins as they finish.
		EyeHomeDevice device = DevicesManager.getInstance().getCertainDevice(-1, deviceName);
		if (device != null && device.isLogined()) {
			holder.icon.setImageResource(R.drawable.device_state_on);
		} else {
			holder.icon.setImageResource(R.drawable.device_state_off);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.live_expandble_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.channel_icon_view);
			holder.text = (TextView) convertView.findViewById(R.id.live_devicelist_channel_text);
			// The empty icon keeps its space, so channels sit indented under their device.
			holder.icon.setVisibility(View.INVISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PlayVideoInfo info = childList.get(groupPosition).get(childPosition);
		holder.text.setText(info.name);
		// isStop is set when the channel is already in the play list.
		if (info.isStop) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.live_list_sel_bg_color));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.live_list_bg_color));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ViewHolder {
		ImageView icon;
		TextView text;
	}
}
