/*
 * Checks the sizes of thumbnails made from a PNG file path and from PNG bytes, in crop and fit
 * modes. The calls take height before width. The tests also cover the assertion on an empty path
 * and the sampling of very large images. Test images are blank bitmaps encoded to PNG and written
 * into a per-test temporary folder.
 */
package cn.waps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import junit.framework.AssertionFailedError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The source bitmap is recycled because only the encoded bytes are needed.
	 */
	private static byte[] png(int width, int height) {
		return CommonUtil.bitmapToPngBytes(
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), true);
	}

	private String pngFile(int width, int height) throws Exception {
		// The name is fixed, so calling this twice in one test would throw, because
		// TemporaryFolder.newFile refuses an existing file.
		final File file = folder.newFile("image.png");
		Files.write(file.toPath(), png(width, height));
		return file.getPath();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Both sides are compared as one string so a failure shows width and height together.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void fileCropGivesTheAskedSize() throws Exception {
		assertSize(100, 100, CommonUtil.extractThumbnailFromFile(pngFile(400, 300), 100, 100, true));
	}

	@Test
	public void fileFitKeepsTheAspectInsideTheBox() throws Exception {
		// 400x300 scaled by 100/400 = 0.25 gives 100x75, which fits inside the 100x100 box.
		assertSize(100, 75, CommonUtil.extractThumbnailFromFile(pngFile(400, 300), 100, 100, false));
	}

	@Test
	public void fileCropOfTheWholeImageIsNotRecycled() throws Exception {
		// A box 150 high and 200 wide has the image's 4:3 aspect, so the crop covers the whole
		// image.
		final Bitmap thumb = CommonUtil.extractThumbnailFromFile(pngFile(400, 300), 150, 200, true);
		assertFalse(thumb.isRecycled());
		assertSize(200, 150, thumb);
	}

	@Test(expected = AssertionFailedError.class)
	public void emptyPathFailsTheAssertion() {
		CommonUtil.extractThumbnailFromFile("", 100, 100, true);
	}

	@Test
	public void bytesCropGivesTheAskedSize() {
		// 60 high by 80 wide is also 4:3 against 400x300.
		final Bitmap thumb = CommonUtil.extractThumbnailFromBytes(png(400, 300), 60, 80, true);
		assertFalse(thumb.isRecycled());
		assertSize(80, 60, thumb);
	}

	@Test
	public void largeImageIsSampledOnlyDownToThePixelCap() throws Exception {
		// A sample of 2 brings 3000x2000 under 2764800 pixels, so nothing is scaled up again.
		final String file = pngFile(3000, 2000);
		final Bitmap fromFile = CommonUtil.extractThumbnailFromFile(file, 1000, 1500, false);
		// This checks the bitmap the thumbnail was made from, not the thumbnail: 1500x1000 is each
		// side halved.
		assertSize(1500, 1000, shadowOf(fromFile).getCreatedFromBitmap());
		final byte[] bytes = Files.readAllBytes(new File(file).toPath());
		final Bitmap fromBytes = CommonUtil.extractThumbnailFromBytes(bytes, 1000, 1500, false);
		assertSize(1500, 1000, shadowOf(fromBytes).getCreatedFromBitmap());
	}
}
