package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.BindingConnection;
import eu.chainfire.libdslr.CameraProperty;
import eu.chainfire.libdslr.PropertyFormatter;

/**
 * The camera setting one HDR mode steps: 0 shutter (0xD102), 1 aperture (0xD101), 2 ISO (0xD103),
 * 4 exposure compensation (0xD104). Mode 3 (bulb) steps the bulb time in ms, kept here and used by
 * the timed captures. The allowed values of a property are in 1/3-stop order, so n thirds of EV
 * move n entries.
 */
class ShotSession {
	private final BindingConnection host;
	private final int mode;
	private final long code;
	private final long originalValue;
	private long bulbMs = 0;

	ShotSession(BindingConnection host, int mode) {
		this.host = host;
		this.mode = mode;
		switch (mode) {
		case 0:
			code = 0xD102L;
			break;
		case 1:
			code = 0xD101L;
			break;
		case 2:
			code = 0xD103L;
			break;
		case 4:
			code = 0xD104L;
			break;
		default:
			code = 0;
		}
		originalValue = getValue();
	}

	long getPropertyCode() {
		return code;
	}

	/** The camera's current value of the property (bulb: the bulb time in ms). */
	long getValue() {
		if (mode == 3) {
			return bulbMs;
		}
		CameraProperty property = host.camera.getProperty(code);
		return (property == null) ? 0 : property.value;
	}

	/** Writes value to the camera; false when the camera refuses it. */
	boolean setValue(long value) {
		if (mode == 3) {
			bulbMs = value;
			return true;
		}
		return host.camera.setProperty(code, value);
	}

	/** The value when this session was made. */
	long getOriginalValue() {
		return originalValue;
	}

	/** The value a bracket is centered on: the current one. */
	long getBaseValue() {
		return getValue();
	}

	/**
	 * The value ev thirds of EV brighter (negative: darker) than base. Shutter and aperture get
	 * brighter towards the start of their list, ISO and exposure compensation towards the end. The
	 * result stays inside the list, and never is Bulb (shutter) or auto (ISO).
	 */
	long computeValue(int ev, long base) {
		if (mode == 3) {
			return Math.max(1, Math.round(base * Math.pow(2, ev / 3.0)));
		}
		CameraProperty property = host.camera.getProperty(code);
		if (property == null) {
			return base;
		}
		int index = -1;
		for (int i = 0; i < property.values.length; i++) {
			if (property.values[i].value == base) {
				index = i;
			}
		}
		if (index == -1) {
			return base;
		}
		int first = 0;
		if ((mode == 0) || (mode == 2)) {
			// 12 is Bulb on the shutter list, 0 is auto on the ISO list
			while ((first < property.values.length - 1) && (property.values[first].value == ((mode == 0) ? 12 : 0))) {
				first++;
			}
		}
		index += ((mode == 0) || (mode == 1)) ? -ev : ev;
		index = Math.max(first, Math.min(property.values.length - 1, index));
		return property.values[index].value;
	}

	/** A status line naming value. */
	String describe(long value) {
		switch (mode) {
		case 0:
			return "快门速度: " + PropertyFormatter.format(code, value);
		case 1:
			return "光圈: " + PropertyFormatter.format(code, value);
		case 2:
			return "ISO: " + PropertyFormatter.format(code, value);
		case 3:
			return "B门: " + String.valueOf(value) + " 毫秒";
		}
		return "曝光补偿: " + PropertyFormatter.format(code, value);
	}
}
