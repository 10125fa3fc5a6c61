package com.obrimex.device;

import com.obrimex.piano.core.Piano88KeyConst;

/**
 * 音响设备操作事件定义（定义设备的回调数据内容）
 */
public class PianoDeviceEvent extends DeviceEvent {
	public String[] keyIds;

	public String getKeyTone(Integer keyId) {
		// Only ids 1 to 88 are accepted. A null keyId throws on unboxing.
		if (1 > keyId || 88 < keyId) {
			return null;
		}
		// One-based ids map to zero-based indexes: id 1 reads keyTones[0].
		return Piano88KeyConst.keyTones[keyId.intValue() - 1];
	}
}
