/*
 * Keeps the UVC color values, a software enhance mode, focus values and a fixed capture size for
 * one camera. applyControl builds a CameraState's settings lazily, first reading the seven color
 * values from the camera handler. Each later command changes one field, and most commands then
 * write all seven color values back. The enhance mode is never sent to the camera.
 * CaptureController reads it when a still is processed, and reads the width and height for
 * captureStill.
 */
package it.vista.usbcamerax.capture;

import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import it.vista.usbcamerax.CameraStatus;
import it.vista.usbcamerax.ControlCommand;

/**
 * Camera image quality settings with UVC synchronization.
 *
 * <p>Manages color adjustment parameters (saturation, brightness, contrast, etc.)
 * and the capture resolution. Settings can be read from / written to the camera
 * via {@link UVCCameraHandler}.
 */
public class CameraSettings {
	/**
	 * ImageEnhancer applies this in software after capture; applyControl changes it without
	 * writing to the camera.
	 */
	private ImageEnhancer.EnhanceMode enhanceMode = ImageEnhancer.EnhanceMode.NOENHANCE;
	private int saturation;
	private int brightness;
	private int contrast;
	private int gamma;
	private int sharpness;
	private int gain;
	private int whiteBalance;
	/**
	 * readFrom does not read the focus values from the camera, so they keep these starting values
	 * until a command sets them.
	 */
	private int focusEnhance = 1;
	private int focusThreshold = 1;
	/**
	 * No method here changes the capture size, so stills are always requested at 2880x2160.
	 */
	private int width = 2880;
	private int height = 2160;

	// Values applied on image reset
	public static int DEFAULT_SATURATION = 18;
	public static int DEFAULT_BRIGHTNESS = -1;
	public static int DEFAULT_CONTRAST = 15;
	public static int DEFAULT_GAMMA = 200;
	public static int DEFAULT_SHARPNESS = 67;
	public static int DEFAULT_GAIN = 20;
	public static int DEFAULT_WHITE_BALANCE = 37;

	/**
	 * Create settings by reading the current values from the camera.
	 *
	 * @param cameraHandler UVC camera handler to read settings from
	 */
	public CameraSettings(UVCCameraHandler cameraHandler) {
		// The handler must be non-null, since readFrom calls getValue on it right away.
		readFrom(this, cameraHandler);
	}

	/**
	 * Apply a settings control command and write the change to the camera.
	 *
	 * @param cameraState Current camera state
	 * @param command     Settings control command
	 * @param i           Parameter value
	 * @return OK
	 */
	public static CameraStatus applyControl(CameraState cameraState, ControlCommand command, int i) {
		// Settings are built once per CameraState, from the camera's values at the first command.
		if (cameraState.settings == null) {
			cameraState.settings = new CameraSettings(cameraState.cameraHandler);
		}

		switch (command) {
		case IMAGERESET:
			resetDefaults(cameraState.settings);
			break;
		case PICTUREENHANCEMODE:
			// Maps the ordinal using the enum order NOENHANCE, CLAHE, HE: 1 gives CLAHE, 2 gives
			// HE, and 0 or any other value gives NOENHANCE. It returns early because the mode only
			// affects post-capture processing, so nothing is written to the camera.
			cameraState.settings.setEnhanceMode(
					i == ImageEnhancer.EnhanceMode.CLAHE.ordinal() ? ImageEnhancer.EnhanceMode.CLAHE :
					i == ImageEnhancer.EnhanceMode.HE.ordinal() ? ImageEnhancer.EnhanceMode.HE :
					ImageEnhancer.EnhanceMode.NOENHANCE);
			return CameraStatus.OK;
		case SATURATION:
			cameraState.settings.setSaturation(i);
			break;
		case BRIGHTNESS:
			cameraState.settings.setBrightness(i);
			break;
		case CONTRAST:
			cameraState.settings.setContrast(i);
			break;
		case GAMMA:
			cameraState.settings.setGamma(i);
			break;
		case SHARPNESS:
			cameraState.settings.setSharpness(i);
			break;
		case GAIN:
			cameraState.settings.setGain(i);
			break;
		case WHITEBALANCE:
			cameraState.settings.setWhiteBalance(i);
			break;
		// FOCUSTHRESHOLD and FOCUSENHANCE only change local fields; the writeTo below then resends
		// the unchanged color values.
		case FOCUSTHRESHOLD:
			cameraState.settings.setFocusThreshold(i);
			break;
		case FOCUSENHANCE:
			cameraState.settings.setFocusEnhance(i);
			break;
		// Other commands leave both the settings and the camera untouched.
		default:
			return CameraStatus.OK;
		}

		// Sends all seven color values, not only the one that changed.
		cameraState.settings.writeTo(cameraState.cameraHandler);
		return CameraStatus.OK;
	}

	/** Read current settings from the camera. */
	private static void readFrom(CameraSettings settings, UVCCameraHandler handler) {
		settings.setSaturation(handler.getValue(UVCCamera.PU_SATURATION));
		settings.setBrightness(handler.getValue(UVCCamera.PU_BRIGHTNESS));
		settings.setContrast(handler.getValue(UVCCamera.PU_CONTRAST));
		settings.setGamma(handler.getValue(UVCCamera.PU_GAMMA));
		settings.setSharpness(handler.getValue(UVCCamera.PU_SHARPNESS));
		settings.setGain(handler.getValue(UVCCamera.PU_GAIN));
		settings.setWhiteBalance(handler.getValue(UVCCamera.PU_WB_TEMP));
	}

	/** Reset the color settings to their default values. */
	private static void resetDefaults(CameraSettings settings) {
		settings.setSaturation(DEFAULT_SATURATION);
		settings.setBrightness(DEFAULT_BRIGHTNESS);
		settings.setContrast(DEFAULT_CONTRAST);
		settings.setGamma(DEFAULT_GAMMA);
		settings.setSharpness(DEFAULT_SHARPNESS);
		settings.setGain(DEFAULT_GAIN);
		settings.setWhiteBalance(DEFAULT_WHITE_BALANCE);
	}

	public int getBrightness() {
		return this.brightness;
	}

	public int getContrast() {
		return this.contrast;
	}

	public int getFocusEnhance() {
		return this.focusEnhance;
	}

	/** Focus threshold in its encoded form. */
	public int getFocusThresholdEncoded() {
		// Scales the clamped threshold t as (t + 89) / 100 times -16777216, rounded. With the
		// starting value 1 this is 0.9 * -16777216 = -15099494.4, which rounds to -15099494. The
		// range -9..9 gives -13421773 to -16441672.
		return (int) Math.round((this.focusThreshold + 89) / 100.0 * -16777216.0);
	}

	public int getGain() {
		return this.gain;
	}

	public int getGamma() {
		return this.gamma;
	}

	public ImageEnhancer.EnhanceMode getEnhanceMode() {
		return this.enhanceMode;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getSaturation() {
		return this.saturation;
	}

	public int getSharpness() {
		return this.sharpness;
	}

	public int getWhiteBalance() {
		return this.whiteBalance;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	/** Write all current color settings to the camera. */
	public void writeTo(UVCCameraHandler handler) {
		// Writes to the same PU_ controls that readFrom reads, so a read followed by a write
		// leaves the camera unchanged.
		handler.setValue(UVCCamera.PU_SATURATION, this.saturation);
		handler.setValue(UVCCamera.PU_BRIGHTNESS, this.brightness);
		handler.setValue(UVCCamera.PU_CONTRAST, this.contrast);
		handler.setValue(UVCCamera.PU_GAMMA, this.gamma);
		handler.setValue(UVCCamera.PU_SHARPNESS, this.sharpness);
		handler.setValue(UVCCamera.PU_GAIN, this.gain);
		handler.setValue(UVCCamera.PU_WB_TEMP, this.whiteBalance);
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public void setFocusEnhance(int focusEnhance) {
		this.focusEnhance = focusEnhance;
	}

	public void setFocusThreshold(int threshold) {
		// Clamped to -9..9; for example, 15 is stored as 9 and -20 as -9.
		this.focusThreshold = Math.max(-9, Math.min(9, threshold));
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void setGamma(int gamma) {
		this.gamma = gamma;
	}

	public void setEnhanceMode(ImageEnhancer.EnhanceMode mode) {
		this.enhanceMode = mode;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public void setSharpness(int sharpness) {
		this.sharpness = sharpness;
	}

	public void setWhiteBalance(int whiteBalance) {
		this.whiteBalance = whiteBalance;
	}
}
