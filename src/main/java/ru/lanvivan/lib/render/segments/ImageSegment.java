/*
 * Lays out and draws one image that the draw context's image resolver opens by id. Measuring
 * decodes only the bounds unless a decoded bitmap is still held. Drawing decodes the full bitmap
 * when needed and keeps it behind a soft reference, so it can be reclaimed and decoded again
 * later. Inline images keep their source size, while block images take the full draw width, shrink
 * to fit the page and end their line with side margins cleared.
 */
package ru.lanvivan.lib.render.segments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.commons.io.IOUtils;

import ru.lanvivan.lib.render.DrawContext;
import ru.lanvivan.lib.render.DrawTarget;
import ru.lanvivan.lib.render.TextProperties;
import ru.lanvivan.lib.render.pagination.PaginationContext;

public class ImageSegment extends Segment {
    public final String imageId;
    private final boolean inlineImage;

    /**
     * Size the bitmap is drawn at, which may be smaller than the layout box width by height; draw
     * centres it in that box.
     */
    private int scaledWidth = 0, scaledHeight = 0;
    private SoftReference<Bitmap> refBitmap = null;

    public ImageSegment(TextProperties textProperties, String imageId, boolean inlineImage) {
        super(textProperties);
        this.imageId = imageId;
        this.inlineImage = inlineImage;
    }

    protected void measure(DrawContext dc) {
        assert dc != null;

        Bitmap bitmap = refBitmap == null ? null : refBitmap.get();
        int srcWidth, srcHeight;

        if (bitmap != null) {
            srcWidth = bitmap.getWidth();
            srcHeight = bitmap.getHeight();
        } else {
            InputStream is = dc.imageResolver.openImageById(imageId);
            assert is != null;
            // With assertions off, a missing stream gives an empty 0x0 segment.
            if (is == null) {
                width = 0; height = 0;
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; a
            // failed decode leaves them non-positive, which the next check turns into a 0x0
            // segment.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            srcWidth = options.outWidth;
            srcHeight = options.outHeight;
            IOUtils.closeQuietly(is);
        }

        if (srcWidth <= 0 || srcHeight <= 0) {
            width = 0; height = 0;
            return;
        }

        if (inlineImage) {
            scaledWidth = width = srcWidth;
            scaledHeight = height = srcHeight;
        } else {

            if (srcWidth > dc.width || srcHeight > dc.height) {
                // Compares aspect ratios by cross-multiplying, e.g. a 1080x1920 page and a
                // 2000x4000 image give 4,320,000 > 3,840,000, so height limits it and it scales to
                // 960x1920.
                boolean screenIsWider = dc.width*srcHeight > dc.height*srcWidth;

                if (screenIsWider) {
                    scaledHeight = dc.height;
                    scaledWidth = Math.round((float) scaledHeight * srcWidth / srcHeight);
                    // A height-bound image fills the page height exactly, with no padding.
                    height = dc.height;
                } else {
                    scaledWidth = dc.width;
                    scaledHeight = Math.round((float) scaledWidth * srcHeight / srcWidth);
                    // 16px of vertical padding is added and then clamped to the page height, e.g.
                    // 1080x1920 scaled on a 1080x1920 page stays 1920 high.
                    height = scaledHeight + 16;
                    if (height > dc.height) {
                        height = dc.height;
                    }
                }
            } else {
                scaledWidth = srcWidth;
                scaledHeight = srcHeight;
                height = srcHeight + 16;
                if (height > dc.height) {
                    height = dc.height;
                }
            }
            // Block images claim the full draw width so draw centres them horizontally.
            width = dc.width;
        }
    }

    @Override
    public void paginate(PaginationContext pc) {
        measure(pc.dc);
        pc.applyVMargins();
        pc.addSegment(this);
        // A block image ends its line at once; margins are zeroed so the flush uses no side
        // margins, then restored for the content that follows.
        if (! inlineImage) {
            int oldLeftMargin = pc.pxLeftMargin;
            int oldRightMargin = pc.pxRightMargin;
            pc.pxLeftMargin = 0;
            pc.pxRightMargin = 0;
            pc.flushVBlock(false);
            pc.pxLeftMargin = oldLeftMargin;
            pc.pxRightMargin = oldRightMargin;
        }
    }

    @Override
    public void draw(DrawTarget dt, int x, int y, DrawContext dc) {
        // Reuses the held bitmap unless the soft reference was cleared; otherwise decodes it again
        // and stores a new reference.
        Bitmap bitmap = refBitmap == null ? null : refBitmap.get();
        if (bitmap == null) {
            InputStream is = dc.imageResolver.openImageById(imageId);
            assert is != null;
            if (is == null) return;

            bitmap = BitmapFactory.decodeStream(is);
            IOUtils.closeQuietly(is);
            if (bitmap == null) return;

            refBitmap = new SoftReference<>(bitmap);
        }

        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Centres the scaled bitmap in the layout box, e.g. a 1080x1936 box with a 1080x1920
        // bitmap puts it 8px down.
        int xPos = x + (width - scaledWidth)/2, yPos = y + (height - scaledHeight)/2;
        Rect dstRect = new Rect(xPos, yPos, scaledWidth + xPos, scaledHeight + yPos);
        dt.canvas.drawBitmap(bitmap, srcRect, dstRect, dc.paint);
    }

    @Override
    public boolean isSpacer() {
        return false;
    }
}
