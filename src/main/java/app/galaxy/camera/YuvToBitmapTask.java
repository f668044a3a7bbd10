/*
 * Converts a camera frame, made of a width*height luma plane followed by interleaved V,U byte
 * pairs at half resolution, into an RGB_565 bitmap the size of the view. The work runs on an
 * AsyncTask worker thread, and the result is handed to the callback on the UI thread. The frame is
 * copied in the constructor, so the caller may reuse its buffer. setCallback must be called before
 * execute, because onPostExecute calls the callback without a null check.
 */
package app.galaxy.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

public class YuvToBitmapTask extends AsyncTask<Void, Void, Bitmap> {
	private byte[] data;
	private int targetWidth;
	private int targetHeight;
	private int viewWidth;
	private int viewHeight;
	private int rotation;
	private int mirror;
	private int sourceWidth;
	private int sourceHeight;
	private BitmapCallback callback;

	YuvToBitmapTask(byte[] data, int targetWidth, int targetHeight, int sourceWidth, int sourceHeight, int viewWidth,
			int viewHeight, int rotation, int mirror) {
		// Cloning keeps the background conversion independent of later writes to the caller's
		// array.
		this.data = data.clone();
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.rotation = rotation;
		this.mirror = mirror;
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
	}

	void setCallback(BitmapCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Bitmap doInBackground(Void... nothing) {
		int bitmapWidth, bitmapHeight;
		final int width = sourceWidth;
		final int height = sourceHeight;
		// Both target sizes must be non-zero or this division throws; the ratio chooses between
		// block averaging and plain half-size sampling.
		final int horizontalSubSample = width / targetWidth;
		final int verticalSubSample = height / targetHeight;
		int[] pixels;
		// Averaging is used only when the source is at least three times the target in both
		// directions; each subsample factor is rounded down to even so blocks align with chroma
		// pairs.
		if (horizontalSubSample >= 3 && verticalSubSample >= 3) {
			// average blocks of source pixels into one output pixel
			bitmapWidth = width / (horizontalSubSample - horizontalSubSample % 2);
			bitmapHeight = height / (verticalSubSample - verticalSubSample % 2);
			final int subX = width / bitmapWidth;
			final int subY = height / bitmapHeight;
			final int uvRowSkip = width - subX;
			final int halfSubX = subX / 2;
			final int halfSubY = subY / 2;
			final int samples = halfSubX * halfSubY;
			final int yRowStep = subY * width;
			final int uvRowStep = yRowStep / 2;
			int uvRowPos = width * height;
			pixels = new int[bitmapWidth * bitmapHeight];
			int yRowPos = 0;
			int pixelPos = 0;
			for (int h = 0; h < bitmapHeight; h++) {
				for (int w = 0; w < bitmapWidth; w++) {
					final int offset = w * subX;
					int yPos = yRowPos + offset;
					int uvPos = uvRowPos + offset;
					int y = 0, v = 0, u = 0;
					for (int sh = 0; sh < halfSubY; sh++) {
						for (int sw = 0; sw < halfSubX; sw++) {
							v += (data[uvPos++] & 0xFF);
							u += (data[uvPos++] & 0xFF);
							y += (data[yPos] & 0xFF);
							yPos += 2;
						}
						// Moves to the next chroma row at the same column, since each chroma row
						// holds width bytes.
						uvPos += uvRowSkip;
						// two luma rows down, back to the block's first column
						yPos += 2 * width - 2 * halfSubX;
					}
					// Fixed-point BT.601 conversion scaled by 256; for instance luma 235 with
					// neutral chroma gives 219*298 = 65262 for each channel, whose top byte 254
					// yields 0xFEFEFE.
					y = (y / samples - 16) * 298;
					v = v / samples - 128;
					u = u / samples - 128;
					int r = y + 408 * v;
					int g = y - 208 * v - 100 * u;
					int b = y + (u << 9);
					r = r < 0 ? 0 : (r > 65535 ? 65535 : r);
					g = g < 0 ? 0 : (g > 65535 ? 65535 : g);
					b = b < 0 ? 0 : (b > 65535 ? 65535 : b);
					// Takes the high byte of each clamped 16-bit channel into 0xRRGGBB.
					pixels[pixelPos++] =
							((r << 8) & 0x00ff0000)
									| (g & 0x0000ff00)
									| (b >> 8);
				}
				yRowPos += yRowStep;
				uvRowPos += uvRowStep;
			}
		}
		else {
			// Without averaging, the output is half size in each direction: every other luma in
			// every other row, with one chroma pair per output pixel.
			int uvPos = width * height;
			pixels = new int[height * width];
			bitmapWidth = width / 2;
			bitmapHeight = height / 2;
			final int h = height / 2;
			final int w = width / 2;
			int yPos = 0, pixelPos = 0;
			for (int h2 = 0; h2 < h; h2++) {
				for (int w2 = 0; w2 < w; w2++) {
					int y298 = ((data[yPos] & 0xFF) - 16) * 298;
					yPos += 2;
					int v = (data[uvPos++] & 0xFF) - 128;
					int u = (data[uvPos++] & 0xFF) - 128;
					int r = y298 + 408 * v;
					int g = y298 - 208 * v - 100 * u;
					int b = (u << 9) + y298;
					// clamp values
					r = r < 0 ? 0 : (r > 65535 ? 65535 : r);
					g = g < 0 ? 0 : (g > 65535 ? 65535 : g);
					b = b < 0 ? 0 : (b > 65535 ? 65535 : b);
					pixels[pixelPos++] = (g & 0x0000ff00)
							| ((r << 8) & 0x00ff0000)
							| (b >> 8);
				}
				// Skips the odd luma row, because chroma has one row per two luma rows.
				yPos += width;
			}
		}

		final Bitmap frameBitmap = Bitmap.createBitmap(pixels, bitmapWidth,
				bitmapHeight, Bitmap.Config.RGB_565);

		final Matrix matrix = new Matrix();
		// The frame is fitted, keeping its aspect ratio, into a target-sized rectangle centered in
		// the view; for example, a 480x480 view with a 320x240 target gives dx 80 and dy 120.
		int dx = (viewWidth - targetWidth) / 2;
		int dy = (viewHeight - targetHeight) / 2;
		matrix.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight),
				new RectF(dx, dy, targetWidth + dx, targetHeight + dy),
				Matrix.ScaleToFit.CENTER);
		if (rotation != 0) {
			// Rotation and mirroring both pivot on the view center and apply after the fit, so the
			// mirror flips the already rotated image.
			matrix.postRotate(rotation, viewWidth / 2, viewHeight / 2);
		}
		if (mirror == 1) {
			matrix.postScale(-1, 1, viewWidth / 2, viewHeight / 2);
		}
		final Bitmap viewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
		viewBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		new Canvas(viewBitmap).drawBitmap(frameBitmap, matrix, null);
		return viewBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		callback.onBitmapReady(result);
	}

	public interface BitmapCallback {
		void onBitmapReady(Bitmap bitmap);
	}
}
