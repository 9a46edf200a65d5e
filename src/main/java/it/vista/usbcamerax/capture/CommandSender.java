package it.vista.usbcamerax.capture;

import it.vista.usbcamerax.CameraStatus;
import it.vista.usbcamerax.CommandBytes;
import it.vista.usbcamerax.ControlCommand;
import it.vista.usbcamerax.UsbService;

/**
 * Builds and sends USB commands through {@link UsbService}.
 */
public class CommandSender {

	/** Prepend bytes to an array. */
	public static byte[] concatBytes(byte[] data, byte... prefix) {
		// Prefix bytes come first. Example: concatBytes({3,4}, 1, 2) gives {1,2,3,4}.
		byte[] result = new byte[prefix.length + data.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(data, 0, result, prefix.length, data.length);
		return result;
	}

	public static CameraStatus sendCommand(CameraState cameraState, UsbService usbService, ControlCommand command) {
		return sendCommandWithValue(cameraState, usbService, command, null);
	}

	public static CameraStatus sendCommandWithValue(CameraState cameraState, UsbService usbService, ControlCommand command, Object value) {
		if (usbService == null) {
			return CameraStatus.ERROR;
		}

		// Outside standby the device list is rescanned before every command.
		if (!cameraState.isStandby()) {
			usbService.scanDevices();
		}

		switch (command) {
		case FLASH:
			// A mode other than 0, 1 or 2 writes nothing but still reports OK.
			switch (cameraState.getMode()) {
			case 0:
				usbService.write(CommandBytes.flashLedIrCode);
				break;
			case 1:
				usbService.write(CommandBytes.flashLedCode);
				break;
			case 2:
				usbService.write(CommandBytes.flashIrCode);
				break;
			}
			return CameraStatus.OK;

		case FIXATION:
			usbService.write(CommandBytes.fixationPrefixCode);
			int target = -1;
			if (value != null && value instanceof Number) {
				target = ((Number) value).intValue();
			}
			// An index outside the table falls back to fixation0Code.
			if (target < 0 || target >= CommandBytes.fixationCodes.length) {
				usbService.write(CommandBytes.fixation0Code);
			} else {
				usbService.write(CommandBytes.fixationCodes[target]);
			}
			return CameraStatus.OK;

		case IR_LEVEL:
			double number = 0.0;
			if (value != null && value instanceof Number) {
				number = ((Number) value).doubleValue();
			}
			// Clamped to 1..9 so lightLevel - 1 indexes 0..8 in the level tables; e.g. 12 becomes
			// 9, index 8.
			cameraState.lightLevel = (int) Math.max(1.0, Math.min(9.0, number));
			// Resend the current light mode with the new level
			sendCommandWithValue(cameraState, usbService, ControlCommand.IR_SWITCH, true);
			return CameraStatus.OK;

		case IR_SWITCH:
			if (value != null && value instanceof Boolean && (Boolean) value) {
				cameraState.setTextureMirror(true);
				// Switching the light on always stops recording.
				if (cameraState.isRecording()) {
					cameraState.setRecording(false);
				}
				switch (cameraState.getMode()) {
				case 0:
					// The level bytes go first and irOnCodes last, because concatBytes puts its
					// varargs in front.
					usbService.write(concatBytes(CommandBytes.irOnCodes,
							CommandBytes.ledLevelCodes[cameraState.lightLevel - 1],
							CommandBytes.irLevelCodes[cameraState.lightLevel - 1]));
					break;
				case 1:
					usbService.write(concatBytes(CommandBytes.ledOnCodes,
							CommandBytes.ledLevelCodes[cameraState.lightLevel - 1]));
					break;
				case 2:
					usbService.write(concatBytes(CommandBytes.irOnCodes,
							CommandBytes.irLevelCodes[cameraState.lightLevel - 1]));
					break;
				}
			} else {
				// False, null or a non-Boolean value switches off.
				cameraState.setTextureMirror(false);
				usbService.write(CommandBytes.lightsOffCodes);
			}
			return CameraStatus.OK;

		case LIGHT_SELECT:
			// Defaults to mode 1 when no number is given; the mode is then resent through
			// IR_SWITCH.
			number = 1.0;
			if (value != null && value instanceof Number) {
				number = ((Number) value).doubleValue();
			}
			cameraState.setMode((int) number);
			sendCommandWithValue(cameraState, usbService, ControlCommand.IR_SWITCH, true);
			return CameraStatus.OK;

		case WHITE_LEVEL:
		case WHITE_SWITCH:
			return CameraStatus.OK;

		default:
			return CameraStatus.ERROR;
		}
	}
}
