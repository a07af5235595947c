/*
 * Static helpers for an Android app: converting dip to pixels, decoding an image file or byte
 * array into a thumbnail of bounded size, hashing bytes to an MD5 hex string, checking installed
 * packages by name fragment, encoding a bitmap as PNG and reading a package's signing certificate.
 * The two thumbnail methods use the same steps: read the bounds only, choose a sample size,
 * decode, scale to keep the aspect ratio, then optionally crop the centre. No state is kept
 * between calls. Most failures are logged and turned into a null or false result.
 */
package cn.waps.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import cn.waps.StringUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.List;

import junit.framework.Assert;

@SuppressWarnings("UnusedDeclaration")
/**
 * <p>
 * Title: 通用工具类
 * </p>
 * <p>
 * Description: 工具方法
 * </p>
 * 
 */
public class CommonUtil {

	/**
	 * 将dip值转化为相应的像素值
	 * 
	 * @param context
	 *            上下文
	 * @param dip
	 *            输入参数
	 * @param displayMetrics
	 *            DisplayMetrics，为空时从context所在的Activity获取
	 * @return 转化后的像素值
	 */
	protected static int dipToPixels(Context context, int dip,
			DisplayMetrics displayMetrics) {
		// With no metrics given, the context must be an Activity, since it is cast to read the
		// default display; any other context makes the cast throw.
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager()
					.getDefaultDisplay()
					.getMetrics(displayMetrics);
		}
		// The cast truncates the fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				displayMetrics);
	}

	/**
	 * 从文件存储路径提取图片的缩略图
	 * 
	 * @param filepath
	 *            图片存储文件的路径
	 * @param iMaxHeight
	 *            缩略图的高度
	 * @param iMaxWidth
	 *            提取缩略图的宽度
	 * @param bCrop
	 *            decode Bitmap是否要裁剪
	 * @return 返回提取的缩略图，若失败返回空
	 */
	protected static Bitmap extractThumbnailFromFile(String filepath,
			int iMaxHeight, int iMaxWidth, boolean bCrop) {
		// A blank path or a non-positive size throws the JUnit assertion error, which the
		// OutOfMemoryError handler below does not catch.
		Assert.assertTrue((filepath != null && !filepath.equals(""))
				&& (iMaxHeight > 0 && iMaxWidth > 0));
		Bitmap bitmap = null;

		BitmapFactory.Options options = null;
		try {
			options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight without allocating pixels; the
			// recycle below guards a bitmap that might still come back.
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(filepath, options);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			Log.d("SDK_Sample.Util", "extractThumbNail: round=" + iMaxWidth + "x"
					+ iMaxHeight + ", crop=" + bCrop);
			// The ratios say how many times larger the source is than the target on each axis.
			final double beX = options.outWidth * 1.0 / iMaxWidth;
			final double beY = options.outHeight * 1.0 / iMaxHeight;
			Log.d("SDK_Sample.Util", "extractThumbNail: extract beX = " + beX
					+ ", beY = " + beY);

			// Cropping takes the smaller ratio, so the decoded image still covers both target
			// sides; fitting takes the larger ratio. Example: 4000x3000 into 200x200 gives beX 20
			// and beY 15, so crop samples by 15 and fit by 20.
			options.inSampleSize = (int) (bCrop ? (beY > beX ? beX
					: beY) : (beY < beX ? beX : beY));
			// A source smaller than the target gives a ratio below 1, which truncates to 0, and 0
			// is raised to 1.
			if (options.inSampleSize <= 1) {
				options.inSampleSize = 1;
			}
			// Caps the decoded size at 2764800 pixels; a sample divides each side, so the pixels by
			// its square. Example: 4000x3000 is 12,000,000; divided by 4 it is 3,000,000, still too
			// many, so the loop stops at 3 (1,333,333).
			while ((options.outHeight * options.outWidth
					/ (options.inSampleSize * options.inSampleSize)) > 2764800) {
				options.inSampleSize++;
			}
			int newHeight = iMaxHeight;
			int newWidth = iMaxWidth;
			// One side is kept at the target and the other follows the aspect ratio. Crop example,
			// 4000x3000 into 200x200: beY is not above beX, so the width becomes 200*4000/3000 =
			// 266 and the height stays 200. Fit example: the height becomes 200*3000/4000 = 150,
			// giving 200x150.
			if (bCrop) {
				if (beY > beX) {
					newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
				}
			} else {
				if (beY < beX) {
					newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
				}
			}

			// This must be cleared before the second decode, or no pixels would be returned.
			options.inJustDecodeBounds = false;

			Log.i("SDK_Sample.Util", "bitmap required size=" + newWidth + "x"
					+ newHeight + ", orig=" + options.outWidth + "x"
					+ options.outHeight + ", sample=" + options.inSampleSize);
			bitmap = BitmapFactory.decodeFile(filepath, options);

			if (bitmap == null) {
				Log.e("SDK_Sample.Util", "bitmap decode failed");
				return null;
			}

			Log.i("SDK_Sample.Util", "bitmap decoded size=" + bitmap.getWidth()
					+ "x" + bitmap.getHeight());
			// The scaling call can hand back the same bitmap when no change is needed, so the
			// source is recycled only when it differs from the result.
			final Bitmap temp = Bitmap.createScaledBitmap(bitmap, newWidth,
					newHeight, true);
			if (temp != bitmap) {
				bitmap.recycle();
				bitmap = temp;
			}

			if (bCrop) {
				final int clipWidth = iMaxWidth;
				final int clipHeight = iMaxHeight;
				// Shifting the surplus right by one halves it to centre the crop; in the 266x200
				// example the x offset is 33 and the y offset is 0.
				final Bitmap clip = Bitmap.createBitmap(bitmap,
						(bitmap.getWidth() - clipWidth) >> 1,
						(bitmap.getHeight() - clipHeight) >> 1, clipWidth,
						clipHeight);

				if (clip != bitmap) {
					bitmap.recycle();
					bitmap = clip;

					Log.i("SDK_Sample.Util", "bitmap croped size="
							+ bitmap.getWidth() + "x" + bitmap.getHeight());
				}
			}
		} catch (final OutOfMemoryError e) {
			// Only running out of memory is turned into a null result; other exceptions reach the
			// caller.
			bitmap = null;
			Log.e("SDK_Sample.Util", "decode bitmap failed: " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * 从文件的字节提取图片的缩略图
	 * 
	 * @param bytes
	 *            图片文件的字节
	 * @param height
	 *            缩略图的高度
	 * @param width
	 *            提取缩略图的宽度
	 * @param bCrop
	 *            decode Bitmap是否要裁剪
	 * @return 返回提取的缩略图，若失败返回空
	 */
	protected static Bitmap extractThumbnailFromBytes(byte[] bytes, int height,
			int width, boolean bCrop) {
		// Same steps as extractThumbnailFromFile but with no argument checks: a null array throws
		// at bytes.length, outside the memory error handler. The height parameter comes before the
		// width.
		Bitmap out;
		BitmapFactory.Options options = null;
		try {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			out = BitmapFactory
					.decodeByteArray(bytes, 0, bytes.length, options);
			if (out != null) {
				out.recycle();
				out = null;
			}
			Log.d("SDK_Sample.Util", "extractThumbNail: round=" + width + "x"
					+ height + ", crop=" + bCrop);
			final double beX = options.outWidth * 1.0 / width;
			final double beY = options.outHeight * 1.0 / height;
			Log.d("SDK_Sample.Util", "extractThumbNail: extract beX = " + beX
					+ ", beY = " + beY);

			options.inSampleSize = (int) (bCrop ? (beY > beX ? beX
					: beY) : (beY < beX ? beX : beY));
			if (options.inSampleSize <= 1) {
				options.inSampleSize = 1;
			}
			while ((options.outHeight * options.outWidth
					/ (options.inSampleSize * options.inSampleSize)) > 2764800) {
				options.inSampleSize++;
			}
			int newHeight = height;
			int newWidth = width;
			if (bCrop) {
				if (beY > beX) {
					newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
				}
			} else {
				if (beY < beX) {
					newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
				} else {
					newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
				}
			}
			options.inJustDecodeBounds = false;
			Log.i("SDK_Sample.Util", "bitmap required size=" + newWidth + "x"
					+ newHeight + ", orig=" + options.outWidth + "x"
					+ options.outHeight + ", sample=" + options.inSampleSize);
			out = BitmapFactory
					.decodeByteArray(bytes, 0, bytes.length, options);
			if (out == null) {
				Log.e("SDK_Sample.Util", "bitmap decode failed");
				return null;
			}
			Log.i("SDK_Sample.Util", "bitmap decoded size=" + out.getWidth() + "x"
					+ out.getHeight());
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(out,
					newWidth, newHeight, true);
			if (scaledBitmap != out) {
				out.recycle();
				out = scaledBitmap;
			}

			if (bCrop) {
				final int clipWidth = width;
				final int clipHeight = height;
				final Bitmap clip = Bitmap.createBitmap(out,
						(out.getWidth() - clipWidth) >> 1,
						(out.getHeight() - clipHeight) >> 1, clipWidth,
						clipHeight);

				if (clip != out) {
					out.recycle();
					out = clip;
					Log.i("SDK_Sample.Util", "bitmap croped size=" + out.getWidth()
							+ "x" + out.getHeight());
				}
			}
		} catch (final OutOfMemoryError e) {
			out = null;
			Log.e("SDK_Sample.Util", "decode bitmap failed: " + e.getMessage());
		}

		return out;
	}

	protected static String md5Hex(byte[] data) {
		final StringBuffer hexString = new StringBuffer(32);
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			final byte[] digest = md5.digest(data);
			for (final byte element : digest) {
				// OR-ing with 0x100 forces three hex digits, and characters 1 to 3 keep two of
				// them with any leading zero. Example: byte 0x0A becomes "10a", and "0A" is
				// appended.
				final String hex = Integer.toHexString(0x0100
						| (element & 0x00FF));
				hexString.append(hex.toUpperCase().substring(1, 3));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		// The result is 32 lowercase hex characters, or null if the digest cannot be made.
		return hexString.toString().toLowerCase();
	}

	/**
	 * 根据包名检查是否安装指定的包
	 * 
	 * @param ctx
	 *            上下文
	 * @param packageName
	 *            包名（包含匹配）
	 * @return 已安装返回true，否则返回false
	 */
	protected static boolean hasInstalledPackage(Context ctx, String packageName) {
		try {
			final List<PackageInfo> packages = ctx.getPackageManager()
					.getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++) {
				final PackageInfo pi = packages.get(i);
				// The match is a substring test, so "com.a" also matches "com.abc". A null name
				// makes contains throw, which the handler turns into false.
				if (pi.packageName.contains(packageName)) {
					return true;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		// Recycling here is safe because the encoded bytes are already in the stream.
		if (needRecycle) {
			bitmap.recycle();
		}

		final byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	protected static byte[] getSignatureBytes(final Context ctx,
			final String packageName) {
		byte[] ret = null;
		try {
			String pName = packageName;
			// When StringUtils.isEmpty reports the name as empty, the calling context's own
			// package is used.
			if (StringUtils.isEmpty(packageName)) {
				pName = ctx.getPackageName();
			}

			final PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageInfo(pName,
							PackageManager.GET_SIGNATURES);
			final Signature[] signature = packageInfo.signatures;
			if (signature != null && signature.length > 0) {
				// The loop always breaks on its first pass, so only the first signature's bytes
				// are returned.
				for (int i = 0, len = signature.length; i < len; i++) {
					if (i < 0 || i >= signature.length) {
						break;
					}
					ret = signature[i].toByteArray();
					break;
				}
			}
		} catch (final Exception e) {
			// An unknown package name ends up here, and null is returned.
			e.printStackTrace();
		}

		return ret;
	}

}
