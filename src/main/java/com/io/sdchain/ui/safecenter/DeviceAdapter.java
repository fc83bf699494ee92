/*
 * Lists devices in a RecyclerView, one row per DeviceInfo, showing the device name followed by
 * getDivice() in parentheses and the formatted login time. A row gets a visible marker when its
 * device id equals an id computed once from this phone's Build fields when the adapter is
 * constructed. onCreateViewHolder and onBindViewHolder only delegate to createItemView and
 * bindItem. setDevices swaps the list and redraws every row.
 */
package com.io.sdchain.ui.safecenter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.DeviceInfo;
import com.io.sdchain.utils.DateUtils;

import java.util.List;
import java.util.UUID;

public class DeviceAdapter extends RecyclerView.Adapter{
	private Context context;
	private List<DeviceInfo> devices;

	private String deviceId = "";
	
	public DeviceAdapter(Context context, List<DeviceInfo> devices) {
		this.context = context;
		this.devices = devices;
		deviceId = buildDeviceId();
	}
	
	public void setDevices(List<DeviceInfo> devices) {
		this.devices = devices;
		notifyDataSetChanged();
	}
	
	/**
	 * Builds "35" followed by one digit for each of thirteen Build strings, namely its length mod
	 * 10, so a BOARD of length 12 adds the digit 2. The id string's hashCode fills the UUID's
	 * upper 64 bits and Build.SERIAL's hashCode the lower 64 bits. With dashes removed and letters
	 * uppercased, the result is 32 hex characters.
	 */
	private String buildDeviceId() {
		String id = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
				Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
				Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
				Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
				Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
				Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
				Build.USER.length() % 10;
		
		String dev = Build.SERIAL + "66";
		if (!TextUtils.isEmpty(dev)) {
			return new UUID(id.hashCode(), Build.SERIAL.hashCode()).toString()
					.replace("-", "").toUpperCase();
		} else {
			return new UUID(id.hashCode(), id.hashCode()).toString()
					.replace("-", "").toUpperCase();
		}
	}

	public DeviceViewHolder createItemView(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_devices_linfo, viewGroup, false);
		return new DeviceViewHolder(itemView);
	}

	public void bindItem(DeviceViewHolder viewHolder, int position) {
		DeviceInfo deviceInfo = devices.get(position);
		viewHolder.nameText.setText(deviceInfo.getDiviceName() + " (" + deviceInfo.getDivice() + ")");
		viewHolder.timeText.setText(DateUtils.formatTime(deviceInfo.getLoginTime()));
		// A row is marked only when the local id is non-empty and matches exactly. INVISIBLE
		// rather than GONE keeps the marker's space, so row layouts stay aligned.
		if (!TextUtils.isEmpty(deviceId) && deviceId.equals(deviceInfo.getDiviceId())) {
			viewHolder.currentMark.setVisibility(View.VISIBLE);
		} else {
			viewHolder.currentMark.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createItemView(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((DeviceViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		// A null list shows an empty RecyclerView instead of throwing.
		if(devices == null){
			return 0;
		}
		return devices.size();
	}

	class DeviceViewHolder extends RecyclerView.ViewHolder {
		private TextView nameText;
		private TextView timeText;
		private TextView currentMark;

		public DeviceViewHolder(View itemView) {
			super(itemView);
			timeText = itemView.findViewById(R.id.txt_time);
			currentMark = itemView.findViewById(R.id.txt_benji);
			nameText = itemView.findViewById(R.id.txt_name);
		}
	}
}
