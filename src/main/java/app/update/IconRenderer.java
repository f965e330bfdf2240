/*
 * Produces 192x192 ARGB icon bitmaps, square or clipped to a circle, and keeps them in a shared
 * LRU cache. renderIcon builds a key from the shape and the spec and returns a cached bitmap if it
 * has not been recycled. Otherwise it either decodes and center-crops the base64 payload of an
 * image spec through cropBitmap, or paints a diagonal gradient background with a white glyph. Only
 * non-null results are cached. On a cache hit, every caller with that key receives the same Bitmap
 * object.
 */
package app.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.LruCache;

import app.web.support.WebAppSupport;
import land.deepseek.app.R;

public abstract class IconRenderer {
    /**
     * LruCache counts entries by default, so at most 12 bitmaps are held. Because entries are
     * shared, renderIcon checks a hit for isRecycled before reusing it.
     */
    public static final LruCache bitmapCache = new LruCache(12);

    /**
     * Takes the largest centered square from source and scales it to 192x192. For example, a
     * 300x200 source uses the square at left 50, top 0, side 200. The source bitmap is left for
     * the caller to recycle.
     */
    public static Bitmap cropBitmap(Bitmap source, boolean circular) {
        int width = source.getWidth();
        int height = source.getHeight();
        int size = Math.min(width, height);
        int left = (width - size) / 2;
        int top = (height - size) / 2;

        Bitmap cropped = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        // Flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, so the downscaled image is smoothed.
        Paint paint = new Paint(3);

        Rect sourceRect = new Rect(left, top, left + size, top + size);
        RectF destinationRect = new RectF(0.0F, 0.0F, 192.0F, 192.0F);

        // For a circle the disc is drawn first. SRC_IN then keeps image pixels only where the disc
        // exists, leaving the corners transparent. Drawing the image before the disc would leave
        // nothing to mask against.
        if (circular) {
            canvas.drawCircle(96.0F, 96.0F, 96.0F, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        canvas.drawBitmap(source, sourceRect, destinationRect, paint);
        return cropped;
    }

    /**
     * Returns null for a null context or spec. It also returns null when an image payload is
     * missing, is not valid base64, will not decode, or fails the size checks.
     */
    public static Bitmap renderIcon(Context context, IconSpec spec, boolean circular) {
        if (context == null || spec == null) return null;

        String color = spec.color;
        String iconId = spec.iconId;
        String type = spec.type;
        String imagePath = spec.imageData;
        StringBuilder cacheKeyBuilder = new StringBuilder();
        // The prefix keeps circular and square renderings of one spec as separate entries, e.g.
        // c:pre:compass:#4D6BFE versus s:pre:compass:#4D6BFE.
        cacheKeyBuilder.append(circular ? "c:" : "s:");
        if ("image".equals(type)) {
            // Image keys use only the payload's length and String hashCode, so the key stays short
            // whatever the image size.
            cacheKeyBuilder.append("img:").append(imagePath.length()).append(":").append(imagePath.hashCode());
        } else {
            cacheKeyBuilder.append("pre:").append(iconId).append(":").append(color);
        }
        String cacheKey = cacheKeyBuilder.toString();

        LruCache cache = bitmapCache;
        Bitmap cached = (Bitmap) cache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        Bitmap created;
        if ("image".equals(type)) {
            created = null;
            if (!imagePath.isEmpty()) {
                int commaIndex = imagePath.indexOf(',');
                // A comma must be present with at least one character after it. Everything after
                // the first comma is decoded as base64 using flag 0 (DEFAULT).
                if (commaIndex >= 0 && commaIndex + 1 < imagePath.length()) {
                    byte[] decoded;
                    try {
                        decoded = Base64.decode(imagePath.substring(commaIndex + 1), 0);
                    } catch (IllegalArgumentException ignored) {
                        // A malformed payload returns null straight away without reaching the
                        // cache, so the next call decodes it again.
                        return null;
                    }

                    if (decoded != null && decoded.length != 0) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // A bounds-only pass reads the dimensions without allocating pixels.
                        // Images with a non-positive size, or more than 2048 px on either side,
                        // are rejected before the full decode.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(decoded, 0, decoded.length, bounds);
                        if (bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth <= 2048 && bounds.outHeight <= 2048) {
                            int sampleSize = 1;
                            int minDimension = Math.min(bounds.outWidth, bounds.outHeight);
                            // Picks the largest power-of-two sample size that keeps the shorter
                            // side at least 192. For a shorter side of 1000: 1000/2=500 and
                            // 1000/4=250 pass, 1000/8=125 fails, so sampleSize is 4 and the decode
                            // is about 250 px.
                            while (minDimension / (sampleSize * 2) >= 192) {
                                sampleSize *= 2;
                            }

                            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                            decodeOptions.inSampleSize = sampleSize;

                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length, decodeOptions);
                            if (decodedBitmap != null) {
                                try {
                                    created = cropBitmap(decodedBitmap, circular);
                                } finally {
                                    // The intermediate decode is recycled even if cropping throws.
                                    // cropBitmap has already drawn it into a new bitmap, so the
                                    // result does not depend on it.
                                    decodedBitmap.recycle();
                                }
                            } else {
                                created = null;
                            }
                        } else {
                            created = null;
                        }
                    } else {
                        created = null;
                    }
                } else {
                    created = null;
                }
            } else {
                created = null;
            }
        } else {
            int parsedAccent;
            try {
                parsedAccent = Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
                // A color string that parseColor rejects falls back to a fixed default accent.
                parsedAccent = Color.parseColor("#4D6BFE");
            }

            // The second gradient stop is the accent darkened to 84% per channel and clamped to
            // 0–255. For example, a channel of 200 becomes 168.
            int emphasisColor = Color.rgb(
                Math.max(0, Math.min(255, Math.round(Color.red(parsedAccent) * 0.84F))),
                Math.max(0, Math.min(255, Math.round(Color.green(parsedAccent) * 0.84F))),
                Math.max(0, Math.min(255, Math.round(Color.blue(parsedAccent) * 0.84F)))
            );

            Bitmap generated = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(generated);

            // Flag 1 is ANTI_ALIAS_FLAG.
            Paint gradientPaint = new Paint(1);
            // The gradient runs diagonally from the accent at the top-left corner to the darker
            // color at the bottom-right.
            gradientPaint.setShader(new LinearGradient(
                0.0F,
                0.0F,
                192.0F,
                192.0F,
                parsedAccent,
                emphasisColor,
                Shader.TileMode.CLAMP
            ));

            if (circular) {
                canvas.drawCircle(96.0F, 96.0F, 96.0F, gradientPaint);
            } else {
                canvas.drawRect(0.0F, 0.0F, 192.0F, 192.0F, gradientPaint);
            }

            Drawable drawable = null;
            if ("whale".equals(iconId)) {
                // Only the whale id uses a drawable resource, chosen by brand identity. Other ids,
                // or a whale whose drawable comes back null, fall through to the path glyphs
                // below.
                String brandIdentity = WebAppSupport.getBrandIdentity(context);
                int drawableResId = "landao".equals(brandIdentity)
                    ? R.drawable.ic_notify_landao
                    : R.drawable.ic_notify_whale;
                drawable = context.getDrawable(drawableResId);
            }
            if (drawable != null) {
                Drawable tinted = drawable.mutate();
                // -1 is opaque white. SRC_IN keeps the drawable's shape but paints every visible
                // pixel white.
                tinted.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
                // Padding is round(192 × 0.5 × 0.42) = round(40.32) = 40, so the glyph fills the
                // centered square from 40 to 152 px.
                int glyphPaddingPx = Math.round(192.0F * 0.5F * 0.42F);
                int glyphStart = glyphPaddingPx;
                int glyphEnd = 192 - glyphPaddingPx;
                tinted.setBounds(glyphStart, glyphStart, glyphEnd, glyphEnd);
                tinted.draw(canvas);
            } else {
                // Preset glyphs are defined on a 24x24 grid, centered and scaled onto the bitmap
                canvas.save();
                // The 24-unit grid becomes 24 × 4.48 = 107.52 px, and a 42.24 px offset on each
                // side centers it, since 42.24 × 2 + 107.52 = 192.
                canvas.translate(42.239998F, 42.239998F);
                canvas.scale(4.48F, 4.48F);

                Paint strokePaint = new Paint(1);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(-1);
                // The width is in grid units, so after scaling the stroke is about 2.15 × 4.48 ≈
                // 9.6 px.
                strokePaint.setStrokeWidth(2.15F);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStrokeJoin(Paint.Join.ROUND);

                // Any id not listed below, including whale when its drawable was null, draws a
                // plain circle of radius 7 grid units.
                switch (iconId) {
                    case "compass": {
                        canvas.drawCircle(12.0F, 12.0F, 9.0F, strokePaint);
                        Path path = new Path();
                        path.moveTo(16.2F, 7.8F);
                        path.lineTo(14.1F, 14.1F);
                        path.lineTo(7.8F, 16.2F);
                        path.lineTo(9.9F, 9.9F);
                        path.close();
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    case "spark": {
                        Path path = new Path();
                        path.moveTo(12.0F, 3.0F);
                        path.lineTo(14.2F, 8.8F);
                        path.lineTo(20.0F, 11.0F);
                        path.lineTo(14.2F, 13.2F);
                        path.lineTo(12.0F, 19.0F);
                        path.lineTo(9.8F, 13.2F);
                        path.lineTo(4.0F, 11.0F);
                        path.lineTo(9.8F, 8.8F);
                        path.close();
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    case "globe": {
                        canvas.drawCircle(12.0F, 12.0F, 9.0F, strokePaint);
                        canvas.drawLine(3.0F, 12.0F, 21.0F, 12.0F, strokePaint);
                        RectF oval = new RectF(7.5F, 3.0F, 16.5F, 21.0F);
                        canvas.drawOval(oval, strokePaint);
                        break;
                    }
                    case "book": {
                        Path path = new Path();
                        path.moveTo(4.0F, 19.5F);
                        path.lineTo(4.0F, 5.5F);
                        RectF topLeft = new RectF(4.0F, 3.0F, 9.0F, 8.0F);
                        path.arcTo(topLeft, 180.0F, 90.0F, false);
                        path.lineTo(20.0F, 3.0F);
                        path.lineTo(20.0F, 20.0F);
                        path.lineTo(6.5F, 20.0F);
                        RectF bottomCorner = new RectF(4.0F, 17.0F, 9.0F, 22.0F);
                        path.arcTo(bottomCorner, 90.0F, 180.0F, false);
                        path.lineTo(20.0F, 17.0F);
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    case "shield": {
                        Path path = new Path();
                        path.moveTo(12.0F, 3.0F);
                        path.lineTo(19.0F, 6.0F);
                        path.lineTo(19.0F, 11.0F);
                        path.cubicTo(19.0F, 15.5F, 16.0F, 19.2F, 12.0F, 21.0F);
                        path.cubicTo(8.0F, 19.2F, 5.0F, 15.5F, 5.0F, 11.0F);
                        path.lineTo(5.0F, 6.0F);
                        path.close();
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    case "layers": {
                        Path path = new Path();
                        path.moveTo(12.0F, 3.0F);
                        path.lineTo(21.0F, 7.5F);
                        path.lineTo(12.0F, 12.0F);
                        path.lineTo(3.0F, 7.5F);
                        path.close();
                        path.moveTo(3.0F, 12.0F);
                        path.lineTo(12.0F, 16.5F);
                        path.lineTo(21.0F, 12.0F);
                        path.moveTo(3.0F, 16.5F);
                        path.lineTo(12.0F, 21.0F);
                        path.lineTo(21.0F, 16.5F);
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    case "terminal": {
                        Path path = new Path();
                        path.moveTo(4.0F, 17.0F);
                        path.lineTo(10.0F, 11.0F);
                        path.lineTo(4.0F, 5.0F);
                        path.moveTo(12.0F, 19.0F);
                        path.lineTo(20.0F, 19.0F);
                        canvas.drawPath(path, strokePaint);
                        break;
                    }
                    default:
                        canvas.drawCircle(12.0F, 12.0F, 7.0F, strokePaint);
                        break;
                }

                // Undoes the translate and scale so the canvas is back in plain bitmap
                // coordinates.
                canvas.restore();
            }

            created = generated;
        }

        // Null results are never stored, so failed images are retried on every call.
        if (created != null) {
            cache.put(cacheKey, created);
        }

        return created;
    }
}
