/*
 * Runs every CommonUtil helper once inside a Robolectric activity and prints each call with its
 * result. Its input comes from JVM system properties. Fake packages named in "installed" are
 * registered in the shadow package manager before any helper runs, all with one signature built
 * from the "cert" file. The lookup and signature calls depend on that setup. The image is used
 * twice: once by path and once as bytes, so the two thumbnail routes can be compared.
 */
package cn.waps.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the caller of every helper on the stand-in device, with its input from
 * system properties (see README). Prints; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilExample {

	/**
	 * Returns def when the property is unset.
	 */
	private static String prop(String name, String def) {
		return System.getProperty(name, def);
	}

	/**
	 * An empty path gives a zero-length array instead of reading a file, so "image" and "cert" can
	 * be left out.
	 */
	private static byte[] read(String path) throws Exception {
		return path.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(path));
	}

	private static String size(Bitmap bitmap) {
		return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void run() throws Exception {
		final String image = prop("image", "");
		// The value must be two integers joined by "x"; for example, "120x80" gives width 120 and
		// height 80. "100" alone makes size[1] throw ArrayIndexOutOfBoundsException.
		final String[] size = prop("size", "100x100").split("x");
		final int width = Integer.parseInt(size[0]);
		final int height = Integer.parseInt(size[1]);
		final boolean crop = Boolean.parseBoolean(prop("crop", "false"));
		final int dip = Integer.parseInt(prop("dip", "1"));
		final String find = prop("find", "");
		final String pkg = prop("package", "");

		final byte[] cert = read(prop("cert", ""));
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Empty names are skipped, so "a,,b" installs a and b. The default "" splits into one
		// empty string and installs nothing.
		for (final String name : prop("installed", "").split(",")) {
			if (!name.isEmpty()) {
				final PackageInfo info = new PackageInfo();
				info.packageName = name;
				info.signatures = new Signature[] { new Signature(cert) };
				shadowOf(activity.getPackageManager()).installPackage(info);
			}
		}

		System.out.println("dipToPixels(" + dip + ", null metrics) = "
				+ CommonUtil.dipToPixels(activity, dip, null));
		final String fromFile = "extractThumbnailFromFile(\"" + image + "\", " + height + ", "
				+ width + ", " + crop + ")";
		// An empty image path fails CommonUtil's assertion. Catching it lets the byte-based calls
		// below still run.
		try {
			final Bitmap thumb = CommonUtil.extractThumbnailFromFile(image, height, width, crop);
			System.out.println(fromFile + " = " + size(thumb));
			if (thumb != null) {
				final byte[] png = CommonUtil.bitmapToPngBytes(thumb, false);
				// Files.write does not create directories, so "target" must already exist.
				Files.write(Paths.get("target", "thumbnail.png"), png);
				System.out.println("bitmapToPngBytes = " + png.length + " bytes, in target/thumbnail.png");
			}
		} catch (final AssertionFailedError e) {
			System.out.println(fromFile + " refused by CommonUtil's assertion");
		}
		// The file is read again as raw bytes so the byte route sees the same image. An empty path
		// gives 0 bytes.
		final byte[] bytes = read(image);
		System.out.println("extractThumbnailFromBytes(" + bytes.length + " bytes, " + height + ", "
				+ width + ", " + crop + ") = "
				+ size(CommonUtil.extractThumbnailFromBytes(bytes, height, width, crop)));
		System.out.println("md5Hex(" + bytes.length + " bytes) = " + CommonUtil.md5Hex(bytes));
		System.out.println("hasInstalledPackage(" + find + ") = "
				+ CommonUtil.hasInstalledPackage(activity, find));
		final byte[] signature = CommonUtil.getSignatureBytes(activity, pkg);
		// The MD5 is taken only when a signature was found. Otherwise null is printed.
		System.out.println("md5Hex(getSignatureBytes(" + pkg + ")) = "
				+ (signature == null ? null : CommonUtil.md5Hex(signature)));
		final byte[] own = CommonUtil.getSignatureBytes(activity, "");
		// The activity's own package name is printed beside the result for the empty name.
		System.out.println("md5Hex(getSignatureBytes(\"\")), " + activity.getPackageName() + " = "
				+ (own == null ? null : CommonUtil.md5Hex(own)));
	}
}
