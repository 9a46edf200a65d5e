package it.vista.usbcamerax.capture;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * Image enhancement algorithms for post-capture processing.
 *
 * <p>Supports CLAHE (Contrast Limited Adaptive Histogram Equalization) and
 * standard histogram equalization, applied to the first channel in Lab color space.
 */
public class ImageEnhancer {

	/** Enhancement algorithm selection. */
	public enum EnhanceMode {
		NOENHANCE, CLAHE, HE
	}

	/**
	 * Apply the specified enhancement algorithm to the input bitmap.
	 *
	 * @param src  Input bitmap
	 * @param mode Enhancement mode to apply
	 * @return Enhanced bitmap (ARGB_8888)
	 */
	public static Bitmap enhance(Bitmap src, EnhanceMode mode) {
		Mat input = new Mat(src.getHeight(), src.getWidth(), CvType.CV_8UC4);
		Utils.bitmapToMat(src, input);

		// NOENHANCE matches no case, so the pixels pass through unchanged; a new bitmap is still
		// returned.
		switch (mode) {
		case CLAHE:
			applyClahe(input);
			break;
		case HE:
			applyHistogramEqualization(input);
			break;
		}

		Bitmap result = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(input, result);
		input.release();
		return result;
	}

	/**
	 * Apply CLAHE enhancement in Lab color space, in place.
	 * Clip limit is set to 2.0.
	 */
	private static Mat applyClahe(Mat input) {
		// Input failing this check is returned unmodified.
		if (input.channels() < 3) return input;

		// The converted data is written back into input, so the caller's Mat holds the result.
		// 44: BGR to Lab
		Imgproc.cvtColor(input, input, Imgproc.COLOR_BGR2Lab);

		List<Mat> channels = new ArrayList<>();
		Core.split(input, channels);

		double clipLimit = 2.0;
		CLAHE clahe = Imgproc.createCLAHE(clipLimit);
		// Only channel 0 (Lab lightness) is equalized, in place; the two colour channels pass
		// through, so hue is kept.
		clahe.apply(channels.get(0), channels.get(0));

		Core.merge(channels, input);
		for (Mat channel : channels) channel.release();
		// 56: Lab to BGR
		Imgproc.cvtColor(input, input, Imgproc.COLOR_Lab2BGR);
		return input;
	}

	/**
	 * Apply standard histogram equalization in Lab color space.
	 */
	private static Mat applyHistogramEqualization(Mat input) {
		if (input.channels() < 3) return input;

		// Unlike applyClahe, conversion goes through a separate Mat and is written back into input
		// only at the end.
		Mat lab = new Mat();
		// 44: BGR to Lab
		Imgproc.cvtColor(input, lab, Imgproc.COLOR_BGR2Lab);

		List<Mat> channels = new ArrayList<>();
		Core.split(lab, channels);
		Imgproc.equalizeHist(channels.get(0), channels.get(0));

		Core.merge(channels, lab);
		for (Mat channel : channels) channel.release();
		// 56: Lab to BGR
		Imgproc.cvtColor(lab, input, Imgproc.COLOR_Lab2BGR);
		lab.release();
		return input;
	}
}
