/*
 * Checks single CommonUtil helpers under Robolectric: MD5 hex formatting, dip-to-pixel conversion,
 * installed-package search, signature lookup and PNG encoding. Packages are registered through the
 * shadow package manager of the application context, which is the state these tests share.
 */
package cn.waps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	/**
	 * This is the application context. Packages installed through its shadow package manager are
	 * what hasInstalledPackage and getSignatureBytes see.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void md5HexKeepsLeadingZeros() {
		// MD5("abc") = 90 01 50 ...: the bytes 0x01 and 0x50 need their leading zero.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				CommonUtil.md5Hex("abc".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void dipToPixelsTruncatesAndReadsTheActivityDisplay() {
		final DisplayMetrics metrics = new DisplayMetrics();
		metrics.density = 1.5f;
		// 3 dip at density 1.5 is 4.5 pixels, and the expected 4 shows the value is truncated, not
		// rounded.
		assertEquals(4, CommonUtil.dipToPixels(ctx, 3, metrics));

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final float density = activity.getResources().getDisplayMetrics().density;
		// The expected value is derived from the activity's own density, so the check holds
		// whatever density Robolectric configures.
		assertEquals((int) (10 * density), CommonUtil.dipToPixels(activity, 10, null));
	}

	@Test
	public void hasInstalledPackageMatchesAPartOfTheName() {
		final PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mapviewer";
		shadowOf(ctx.getPackageManager()).installPackage(info);
		// "mapview" is neither the whole name nor a prefix of it, so a match needs only
		// containment.
		assertTrue(CommonUtil.hasInstalledPackage(ctx, "mapview"));
		assertFalse(CommonUtil.hasInstalledPackage(ctx, "no.such.name"));
	}

	@Test
	public void getSignatureBytesGivesTheFirstSignature() {
		final byte[] cert = { 0x30, 0x0a, 0x01, (byte) 0xff };
		final PackageInfo info = new PackageInfo();
		info.packageName = "com.example.signed";
		// Two signatures are installed, and only the first one's bytes are expected back.
		info.signatures = new Signature[] { new Signature(cert), new Signature(new byte[] { 1 }) };
		shadowOf(ctx.getPackageManager()).installPackage(info);
		assertArrayEquals(cert, CommonUtil.getSignatureBytes(ctx, "com.example.signed"));
		// An unknown package yields null rather than an exception.
		assertNull(CommonUtil.getSignatureBytes(ctx, "com.example.unknown"));

		final PackageInfo own = new PackageInfo();
		own.packageName = "com.lanretia.compass";
		own.signatures = new Signature[] { new Signature(new byte[] { 7, 7 }) };
		shadowOf(ctx.getPackageManager()).installPackage(own);
		// An empty package name returns the signature installed for com.lanretia.compass.
		assertArrayEquals(new byte[] { 7, 7 }, CommonUtil.getSignatureBytes(ctx, ""));
	}

	@Test
	public void bitmapToPngBytesRecyclesOnlyWhenAsked() {
		final Bitmap kept = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		final byte[] png = CommonUtil.bitmapToPngBytes(kept, false);
		assertFalse(kept.isRecycled());
		// Every PNG stream starts with the bytes 0x89 'P' 'N' 'G'.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' },
				java.util.Arrays.copyOf(png, 4));
		final Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(30, decoded.getWidth());
		assertEquals(20, decoded.getHeight());

		CommonUtil.bitmapToPngBytes(kept, true);
		// Passing true recycles the source bitmap after encoding.
		assertTrue(kept.isRecycled());
	}
}
