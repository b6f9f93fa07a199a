/*
 * Turns image references from a resource collection into base64 data: URIs for embedding in HTML.
 * toDataUri is the core path: loadImageBytes fetches the bytes, decodeScaled downsamples them, the
 * smallest of the re-encoded and original forms is kept under a size cap, and the URI is cached.
 * replaceImgSrcs rewrites every img tag through toDataUri. buildImageHtml parses SVG overlay
 * shapes with parseSvgShapes, paints them with drawShape onto a cached, downscaled base bitmap,
 * and falls back to stacked data URIs if that fails. The caches and the inlined, oversized and
 * failed counters are plain instance fields shared by every call on one instance.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Inlines images from the collection as data: URIs.
 *
 * Images are decoded, resampled to at most {@code maxPx} on the longest edge, and
 * re-encoded as JPEG or PNG, whichever is smaller. The original bytes are kept when
 * they are smaller and no downscaling was needed. Animated GIFs are kept
 * byte-for-byte unless they are oversized, in which case they are re-encoded.
 */
public final class ImageDataUriInliner {
    /**
     * Source of the media-name map, the zip file and entry reading; it is only dereferenced after
     * callers have checked hasResources.
     */
    public final ZstdCollectionReader resources;
    /**
     * Fixed at construction; when false, buildImageHtml returns an empty string and toDataUri
     * returns null before touching the reader.
     */
    public final boolean hasResources;

    /**
     * Group 1 is the tag text up to and including the opening quote, group 2 the src value, and
     * group 3 the closing quote plus the rest of the tag, so a replacement can splice a new value
     * between groups 1 and 3.
     */
    public static final Pattern imgTagPattern = Pattern.compile("(<img[^>]*?src=[\"'])([^\"']+)([\"'][^>]*>)", Pattern.CASE_INSENSITIVE);
    /**
     * Everything except digits and dots is stripped by parseLength, which also removes a minus
     * sign; parseLength puts that sign back separately.
     */
    public static final Pattern nonNumericPattern = Pattern.compile("[^0-9.]");

    /**
     * The third constructor argument selects access order, so iteration starts at the least
     * recently used entry, which is what the eviction loop in toDataUri depends on.
     */
    public final LinkedHashMap<String, String> dataUriCache =
            new LinkedHashMap<String, String>(64, .75f, true);
    /**
     * Running sum of the string lengths (in chars) of the cached URIs; it is kept equal to the
     * cache contents by adding on insert and subtracting on eviction.
     */
    public long dataUriCacheBytes = 0;
    private static final long dataUriCacheMaxBytes = 24L * 1024 * 1024;
    /**
     * Keys whose conversion gave null are kept for the lifetime of this object, so a missing or
     * oversized image is not reloaded on every lookup.
     */
    public final java.util.HashSet<String> failedCacheKeys = new java.util.HashSet<String>();
    /**
     * Access-ordered like dataUriCache but bounded by entry count; null values are stored too, so
     * a failed decode is cached as well.
     */
    public final LinkedHashMap<String, Bitmap> bitmapCache =
            new LinkedHashMap<String, Bitmap>(8, .75f, true);

    /**
     * Incremented only when a URI or overlay image is actually built, not on cache hits.
     */
    public int inlinedCount = 0;
    public int oversizedCount = 0;
    public int failedCount = 0;

    public ImageDataUriInliner(ZstdCollectionReader resources) {
        this.resources = resources;
        this.hasResources = (resources != null);
    }

    /**
     * Returns null and counts a failure when the name is unknown, the entry is absent, or any
     * Throwable occurs while reading or decompressing.
     */
    public final byte[] loadImageBytes(String src) {
        try {
            byte[] data = null;
            HashMap mediaEntries = resources.mediaNames;
            String entryName = (String) mediaEntries.get(src);
            if (entryName == null) {
                // An exact lookup is tried first; only on a miss is the name retried in the form
                // HtmlUtils.normalizeName produces.
                entryName = (String) mediaEntries.get(HtmlUtils.normalizeName(src));
            }
            if (entryName != null) {
                ZipEntry entry = resources.zipFile.getEntry(entryName);
                if (entry != null) {
                    byte[] raw = resources.readEntry(entry);
                    // The raw entry bytes are decompressed only when ZstdCollectionReader.isZstd
                    // accepts them; otherwise they are returned unchanged.
                    data = raw != null && ZstdCollectionReader.isZstd(raw, raw.length)
                            ? ZstdCollectionReader.decompress(src, raw)
                            : raw;
                }
            }
            if (data == null) {
                failedCount++;
            }
            return data;
        } catch (Throwable t) {
            failedCount++;
            return null;
        }
    }

    /**
     * Encodes into an in-memory buffer; PNG is lossless, so the platform ignores quality for that
     * format.
     */
    public static byte[] compressBitmap(Bitmap bmp, Bitmap.CompressFormat fmt,
                                        int quality) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(fmt, quality, out);
        return out.toByteArray();
    }

    /**
     * Returns null when the header cannot be read or the decode fails. Otherwise the longest edge
     * of the result is at most maxPx, and the caller owns the returned bitmap.
     */
    public static Bitmap decodeScaled(byte[] data, int maxPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen without
        // allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // The sample doubles while halving once more still leaves the longest edge at or above
        // maxPx, with integer division. For 3000x2000 and maxPx 800: 3000/2 = 1500 gives sample 2,
        // then 3000/4 = 750 stops the loop, so the decode is about 1500x1000.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The power-of-two sample only gets close to the target, so an exact scale finishes the
        // job. In the example, 800/1500 gives 800x533, and each edge is held at least 1 pixel.
        if (Math.max(w, h) > maxPx) {
            double scale = (double) maxPx / Math.max(w, h);
            Bitmap resized = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, (int) Math.round(w * scale)),
                    Math.max(1, (int) Math.round(h * scale)), true);
            // createScaledBitmap may return its input, so the source is recycled only when a new
            // bitmap was made.
            if (resized != bmp) {
                bmp.recycle();
            }
            bmp = resized;
        }
        return bmp;
    }

    // ---- SVG overlay support ------------------------------------------------
    // Rect/ellipse/circle shapes from SVG overlays are painted onto the image.
    // Shapes of the back overlay filled with one of these colours are not drawn.
    public static final java.util.HashSet<String> redColorNames =
        new java.util.HashSet<String>(java.util.Arrays.asList(
            "#FF0000", "#F00", "RED", "#FF2D2D", "#E53935"));
    /**
     * Captures only the first src value, which is what extractImgSrc returns.
     */
    public static final Pattern imgSrcPattern =
        Pattern.compile("<img[^>]*?src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Build the image HTML for one group, including an SVG overlay if the group has one. */
    public final String buildImageHtml(String imgHtml, String rawFrontSvg, String rawBackSvg) {
        // Returns an empty string when there are no resources or no base image src; the overlay
        // sources are optional.
        if (!hasResources) {
            return "";
        }
        String jpgSrc = extractImgSrc(imgHtml);
        String frontSvgSrc = extractImgSrc(rawFrontSvg);
        String backSvgSrc = extractImgSrc(rawBackSvg);
        if (jpgSrc == null) {
            return "";
        }
        // The painted path runs only when at least one overlay src was found. Otherwise the method
        // goes straight to the data-URI fallback below.
        if (frontSvgSrc != null || backSvgSrc != null) {
            int maxPx = 800;
            // The key carries the fixed 800 px size, so the same source decoded at another size
            // would need its own entry.
            String bKey = "800|" + jpgSrc;
            Bitmap jpgBitmap = bitmapCache.get(bKey);
            // containsKey rather than a null check, because a stored null records a failed load
            // and must not trigger another decode.
            if (!bitmapCache.containsKey(bKey)) {
                byte[] jpgBytes = loadImageBytes(jpgSrc);
                try {
                    jpgBitmap = (jpgBytes != null) ? decodeScaled(jpgBytes, maxPx) : null;
                } catch (Throwable t) {
                    jpgBitmap = null;
                }
                bitmapCache.put(bKey, jpgBitmap);
                // Evicts the least recently used bitmaps, recycling each, until at most 6 remain;
                // it stops at the key just inserted so the bitmap in use is never removed here.
                java.util.Iterator<java.util.Map.Entry<String, Bitmap>> bit = bitmapCache.entrySet().iterator();
                while (bitmapCache.size() > 6 && bit.hasNext()) {
                    java.util.Map.Entry<String, Bitmap> e = bit.next();
                    if (e.getKey().equals(bKey)) break;
                    if (e.getValue() != null) e.getValue().recycle();
                    bit.remove();
                }
            }
            byte[] frontSvgData = frontSvgSrc != null ? loadImageBytes(frontSvgSrc) : null;
            byte[] backSvgData = backSvgSrc != null ? loadImageBytes(backSvgSrc) : null;
            // A bitmap already recycled elsewhere, or overlays whose bytes could not be loaded,
            // send control to the fallback.
            if (jpgBitmap != null && !jpgBitmap.isRecycled() && (frontSvgData != null || backSvgData != null)) {
                // The cached bitmap is shared, so shapes are drawn on a mutable ARGB_8888 copy and
                // the cached one stays unmodified.
                Bitmap working = jpgBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas cv = new Canvas(working);
                ArrayList<SvgShape> frontShapes = frontSvgData != null
                    ? parseSvgShapes(frontSvgData, working.getWidth(), working.getHeight())
                    : new ArrayList<SvgShape>();
                ArrayList<SvgShape> backShapes = backSvgData != null
                    ? parseSvgShapes(backSvgData, working.getWidth(), working.getHeight())
                    : new ArrayList<SvgShape>();
                // Front shapes take priority. Back shapes are drawn only when the front overlay
                // has none, and those filled with a listed colour are skipped.
                if (frontShapes.isEmpty() && !backShapes.isEmpty()) {
                    for (SvgShape shape : backShapes) {
                        String fill = shape.fillColor;
                        if (fill != null && redColorNames.contains(fill.toUpperCase(Locale.ROOT))) {
                            continue; // red-filled shapes are not drawn
                        }
                        drawShape(cv, shape);
                    }
                } else {
                    for (SvgShape shape : frontShapes) {
                        drawShape(cv, shape);
                    }
                }
                byte[] frontBytes;
                // JPEG cannot store transparency, so a bitmap with alpha is first drawn over
                // white; otherwise transparent areas would not come out as white.
                if (!working.hasAlpha()) {
                    frontBytes = compressBitmap(working, Bitmap.CompressFormat.JPEG, 80);
                } else {
                    Bitmap flat = Bitmap.createBitmap(working.getWidth(), working.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas fc = new Canvas(flat);
                    fc.drawColor(Color.WHITE);
                    fc.drawBitmap(working, 0, 0, null);
                    frontBytes = compressBitmap(flat, Bitmap.CompressFormat.JPEG, 80);
                    flat.recycle();
                }
                working.recycle();
                // A painted result above the byte cap is dropped, and the method continues to the
                // fallback below.
                if (frontBytes.length <= 1_536_000) {
                    inlinedCount++;
                    return "<img src=\"data:image/jpeg;base64," + Base64.encodeToString(frontBytes, Base64.NO_WRAP) + "\" class=\"kbb-io-img\" style=\"display:block;margin:8px auto 0 auto;max-width:100%;max-height:58vh;border-radius:6px\">";
                }
            }
        }
        // Fallback: front image plus the stacked front SVG
        String front = toDataUri(800, jpgSrc);
        // Only the front SVG is stacked in the fallback; the back SVG is not used there.
        String overlay = frontSvgSrc != null ? toDataUri(800, frontSvgSrc) : null;
        if (front == null) {
            return "";
        }
        // The overlay is absolutely positioned at 100% width and height inside an inline-block
        // span, so it covers the base image exactly.
        if (overlay != null) {
            StringBuilder sb = new StringBuilder("<span style=\"position:relative;display:inline-block\">");
            sb.append("<img src=\"").append(front).append("\" class=\"kbb-io-img\" style=\"display:block;margin:8px auto 0 auto;max-width:100%;max-height:58vh;border-radius:6px\">");
            sb.append("<img src=\"").append(overlay).append("\" style=\"position:absolute;left:0;top:0;width:100%;height:100%\">");
            return sb.append("</span>").toString();
        }
        return "<img src=\"" + front + "\" class=\"kbb-io-img\" style=\"display:block;margin:8px auto 0 auto;max-width:100%;max-height:58vh;border-radius:6px\">";
    }

    /** Convert an image file (zstd-decoded if needed) to a size-capped data: URI. */
    public final String toDataUri(int maxPx, String src) {
        if (!hasResources) {
            return null;
        }
        // The size is part of the key, so one source at 800 and at 400 px yields two separate
        // entries.
        final String cacheKey = maxPx + "|" + src;
        String cached = dataUriCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // A known failure returns null without reloading or touching the counters.
        if (failedCacheKeys.contains(cacheKey)) {
            return null;
        }
        byte[] data = loadImageBytes(src);
        String result = null;
        if (data == null) {
            result = null;
        } else {
            String mime = mimeTypeOf(src);
            // SVG skips decoding and re-encoding entirely, but still passes the byte cap below.
            boolean svg = src.toLowerCase(Locale.ROOT).endsWith(".svg");
            // SVG pass-through
            if (!svg) {
                // Animated GIFs are kept as-is unless oversized.
                boolean animated = false;
                // A GIF counts as animated when the ASCII needle appears anywhere in its bytes;
                // the scan compares each start offset until it finds a match.
                if ("image/gif".equals(mime)) {
                    byte[] needle = "NETSCAPE2.0".getBytes();
                    outer:
                    for (int i = 0; i + needle.length <= data.length; i++) {
                        for (int j = 0; j < needle.length; j++) {
                            if (data[i + j] != needle[j]) continue outer;
                        }
                        animated = true;
                        break;
                    }
                }
                // Animated GIFs are re-encoded only above the cap, which turns them into a still
                // image; every other format is always tried.
                if (!animated || data.length > 1_536_000) {
                    // Downscale and re-encode; keep the original bytes if smaller and not downscaled.
                    try {
                        // If decoding fails or throws, data and mime keep the original bytes.
                        Bitmap bmp = decodeScaled(data, maxPx);
                        if (bmp != null) {
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                            // The original dimensions are measured again because bmp has already
                            // been scaled; only an image within maxPx may keep its original bytes.
                            boolean noDownscale = Math.max(bounds.outWidth, bounds.outHeight) <= maxPx;
                            byte[] candidate = null;
                            String candidateMime = null;
                            // Opaque images get a JPEG candidate; images with alpha, and PNG
                            // sources, also get a PNG candidate, and the smaller one wins. An
                            // opaque PNG therefore compares both.
                            if (!bmp.hasAlpha()) {
                                candidate = compressBitmap(bmp, Bitmap.CompressFormat.JPEG, 80);
                                candidateMime = "image/jpeg";
                            }
                            if (bmp.hasAlpha() || mime.equals("image/png")) {
                                byte[] png = compressBitmap(bmp, Bitmap.CompressFormat.PNG, 100);
                                if (candidate == null || png.length < candidate.length) {
                                    candidate = png;
                                    candidateMime = "image/png";
                                }
                            }
                            // Example: a 600x400 opaque JPEG of 40 KB at maxPx 800 re-encodes to
                            // 55 KB, so the original 40 KB bytes and their MIME type are kept.
                            if (noDownscale && (candidate == null || data.length < candidate.length)) {
                                candidate = data;
                                candidateMime = mime;
                            }
                            data = candidate;
                            mime = candidateMime;
                            bmp.recycle();
                        }
                    } catch (Throwable t) {
                        // keep the original image bytes
                    }
                }
            }
            // The cap applies to the final bytes, so an image that stays too large after
            // re-encoding is counted as oversized and cached as a failure.
            if (data.length > 1_536_000) {
                oversizedCount++;
                result = null;
            } else {
                inlinedCount++;
                result = "data:" + mime + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
            }
        }
        if (result == null) {
            failedCacheKeys.add(cacheKey);
            return null;
        }
        // Only the new entry adds its length. The loop then evicts from the least recently used
        // end until the total is within 24 MiB, and it stops at the new key so the entry being
        // returned is never removed.
        dataUriCache.put(cacheKey, result);
        dataUriCacheBytes += result.length();
        java.util.Iterator<java.util.Map.Entry<String, String>> it =
                dataUriCache.entrySet().iterator();
        while (dataUriCacheBytes > dataUriCacheMaxBytes && it.hasNext()) {
            java.util.Map.Entry<String, String> e = it.next();
            if (e.getKey().equals(cacheKey)) break;
            dataUriCacheBytes -= e.getValue().length();
            it.remove();
        }
        return result;
    }

    /** Replace src="file.ext" in <img> tags with inlined data: URIs. */
    public final String replaceImgSrcs(int maxPx, String html) {
        // Every img tag is rewritten in one pass, and each distinct source is converted once per
        // size thanks to the caches.
        return HtmlUtils.replaceMatches(imgTagPattern, html, new HtmlUtils.MatchCallback() {
            @Override
            public final String replace(Matcher matcher) {
                // Sources that are already data URIs are left untouched, so running this twice
                // over the same HTML is harmless.
                if (matcher.group(2).startsWith("data:")) {
                    return matcher.group(0);
                }
                String uri = toDataUri(maxPx, matcher.group(2));
                if (uri != null) {
                    return matcher.group(1) + uri + matcher.group(3);
                }
                // An image that cannot be inlined becomes an italic placeholder showing its
                // HTML-escaped name instead of a broken link.
                return "<i>[" + HtmlUtils.htmlEscape(matcher.group(2)) + "]</i>";
            }
        });
    }

    /** Extract the src attribute from a raw <img> tag HTML string. */
    public static String extractImgSrc(String imgHtml) {
        if (imgHtml == null) {
            return null;
        }
        Matcher m = imgSrcPattern.matcher(imgHtml);
        return m.find() ? m.group(1) : null;
    }

    /** MIME type guessed from the file extension, ignoring any query string. */
    public static String mimeTypeOf(String src) {
        // Example: "photo.PNG?v=2" is lowercased and cut at the '?' to "photo.png", which gives
        // image/png.
        String lower = src.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".jpe")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".bmp")) return "image/bmp";
        if (lower.endsWith(".tif") || lower.endsWith(".tiff")) return "image/tiff";
        if (lower.endsWith(".ico")) return "image/vnd.microsoft.icon";
        if (lower.endsWith(".avif")) return "image/avif";
        if (lower.endsWith(".heic")) return "image/heic";
        // Any unlisted extension falls back to a generic binary type.
        return "application/octet-stream";
    }

    /** Minimal SVG shape for overlay rendering. */
    public static final class SvgShape {
        /**
         * Pixel coordinates already scaled to the target bitmap and rounded to one decimal by
         * newShape.
         */
        public RectF bounds;
        public boolean ellipse;
        /**
         * Raw attribute text; null when the element has no fill, in which case drawShape uses its
         * fallback fill.
         */
        public String fillColor;
        public String strokeColor;
        /**
         * Already scaled and rounded; at least 1.
         */
        public float strokeWidth;
    }

    /** Parse SVG marker shapes (rect/ellipse/circle), scaled to the target size. */
    public static ArrayList<SvgShape> parseSvgShapes(byte[] svgData, int targetWidth, int targetHeight) {
        // Any parsing error discards all shapes collected so far and returns an empty list.
        ArrayList<SvgShape> shapes = new ArrayList<SvgShape>();
        try {
            org.xmlpull.v1.XmlPullParser xp = android.util.Xml.newPullParser();
            // With namespace processing off, prefixed names such as svg:rect arrive intact, and
            // the prefix is stripped below.
            xp.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            xp.setInput(new java.io.ByteArrayInputStream(svgData), null);
            boolean captured = false;
            float scaleX = 1f, scaleY = 1f;
            for (int event = xp.getEventType();
                    event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
                    event = xp.next()) {
                if (event != org.xmlpull.v1.XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xp.getName();
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    name = name.substring(colon + 1);
                }
                name = name.toLowerCase(Locale.ROOT);
                // Scale factors are taken once, from the first start tag. For a viewBox of "0 0
                // 400 300" and a target of 800x600, both scales become 2.
                if (!captured) {
                    String vb = xp.getAttributeValue(null, "viewBox");
                    if (vb == null) {
                        vb = "";
                    }
                    // Commas count as separators. Without exactly four numbers, the width and
                    // height attributes are used; if those are missing too, parseLength returns
                    // the target size and the scale becomes 1.
                    String[] parts = vb.replace(',', ' ').trim().split("\\s+");
                    String vbWidth = parts.length == 4 ? parts[2] : xp.getAttributeValue(null, "width");
                    float vbW = parseLength(vbWidth, targetWidth);
                    String vbHeight = parts.length == 4 ? parts[3] : xp.getAttributeValue(null, "height");
                    float vbH = parseLength(vbHeight, targetHeight);
                    scaleX = vbW != 0 ? (float) targetWidth / vbW : 1f;
                    scaleY = vbH != 0 ? (float) targetHeight / vbH : 1f;
                    captured = true;
                }
                // The style attributes are read for every start tag, but they are only used if the
                // tag is a rect, ellipse or circle.
                String fill = xp.getAttributeValue(null, "fill");
                String stroke = xp.getAttributeValue(null, "stroke");
                if (stroke == null) stroke = "#000000";
                String sw = xp.getAttributeValue(null, "stroke-width");
                if (sw == null) sw = "1";
                // The stroke scales with the average of both factors and is rounded, with a
                // minimum of 1; width 3 at scale 2 gives 6.
                float strokeW = parseLength(sw, 1f);
                strokeW = Math.max(1, Math.round(strokeW * ((scaleX + scaleY) / 2)));
                switch (name) {
                    case "rect": {
                        float rx = parseLength(xp.getAttributeValue(null, "x") != null ? xp.getAttributeValue(null, "x") : "0", 0);
                        float ry = parseLength(xp.getAttributeValue(null, "y") != null ? xp.getAttributeValue(null, "y") : "0", 0);
                        float rw = parseLength(xp.getAttributeValue(null, "width") != null ? xp.getAttributeValue(null, "width") : "0", 0);
                        float rh = parseLength(xp.getAttributeValue(null, "height") != null ? xp.getAttributeValue(null, "height") : "0", 0);
                        // Example at scale 2: x=10, y=20, width=50, height=40 becomes bounds from
                        // (20,40) to (120,120).
                        rx *= scaleX; ry *= scaleY; rw *= scaleX; rh *= scaleY;
                        // Zero or negative sizes, including missing attributes, produce no shape.
                        if (rw > 0 && rh > 0) {
                            shapes.add(newShape(false, rx, ry, rx + rw, ry + rh, fill, stroke, strokeW));
                        }
                        break;
                    }
                    case "ellipse":
                    case "circle": {
                        float cxEll = parseLength(xp.getAttributeValue(null, "cx") != null ? xp.getAttributeValue(null, "cx") : "0", 0) * scaleX;
                        float cyEll = parseLength(xp.getAttributeValue(null, "cy") != null ? xp.getAttributeValue(null, "cy") : "0", 0) * scaleY;
                        // A circle uses r for both radii, an ellipse uses rx and ry, and each
                        // radius is scaled on its own axis.
                        float radiusX = parseLength(xp.getAttributeValue(null, name.equals("ellipse") ? "rx" : "r") != null ? xp.getAttributeValue(null, name.equals("ellipse") ? "rx" : "r") : "0", 0) * scaleX;
                        float radiusY = parseLength(xp.getAttributeValue(null, name.equals("ellipse") ? "ry" : "r") != null ? xp.getAttributeValue(null, name.equals("ellipse") ? "ry" : "r") : "0", 0) * scaleY;
                        if (radiusX > 0 && radiusY > 0) {
                            shapes.add(newShape(true, cxEll - radiusX, cyEll - radiusY, cxEll + radiusX, cyEll + radiusY, fill, stroke, strokeW));
                        }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // malformed SVG yields no shapes
            return new ArrayList<SvgShape>();
        }
        return shapes;
    }

    /** Draw a parsed SVG shape with its captured fill/stroke styling. */
    public static void drawShape(Canvas c, SvgShape s) {
        // The fill is painted first and the stroke over it, so the outline is never covered by the
        // fill.
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setStyle(Paint.Style.FILL);
        // A fill of "none" leaves the inside clear, as outline-only markers need.
        fp.setColor("none".equalsIgnoreCase(s.fillColor) ? Color.TRANSPARENT : parseColor(0xFFFFEBA2, s.fillColor != null ? s.fillColor : "#FFEBA2"));
        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setStyle(Paint.Style.STROKE);
        sp.setStrokeWidth(s.strokeWidth);
        sp.setColor(parseColor(0xFF000000, s.strokeColor));
        // A missing or "none" stroke draws only the fill.
        boolean hasStroke = s.strokeColor != null && !s.strokeColor.equalsIgnoreCase("none");
        // The stroke is inset by half its width so the outline stays inside the bounds; bounds
        // 20..120 with width 6 give an inner rect of 23..117.
        float half = s.strokeWidth / 2f;
        RectF inner = new RectF(s.bounds.left + half, s.bounds.top + half, s.bounds.right - half, s.bounds.bottom - half);
        if (s.ellipse) {
            c.drawOval(s.bounds, fp);
            if (hasStroke) c.drawOval(inner, sp);
        } else {
            c.drawRect(s.bounds, fp);
            if (hasStroke) c.drawRect(inner, sp);
        }
    }

    /**
     * Null, empty or "none" returns the fallback, and so does any string the platform parser
     * rejects, such as an unknown colour name.
     */
    public static int parseColor(int fallback, String s) {
        if (s == null || s.isEmpty() || s.equalsIgnoreCase("none")) return fallback;
        String cleaned = s.trim();
        // Example: "#f0a" expands to "#ff00aa" because the platform parser does not accept the
        // three-digit form.
        if (cleaned.matches("#[0-9a-fA-F]{3}")) {
            // #rgb -> #rrggbb
            cleaned = "#" + cleaned.charAt(1) + cleaned.charAt(1) + cleaned.charAt(2) + cleaned.charAt(2) + cleaned.charAt(3) + cleaned.charAt(3);
        }
        try {
            return Color.parseColor(cleaned);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for null, for text with no digits, or for text that is not a single
     * number after stripping, such as "1.2.3".
     */
    public static float parseLength(String s, float fallback) {
        if (s == null) return fallback;
        // Units are dropped: "12.5px" becomes "12.5".
        String cleaned = nonNumericPattern.matcher(s).replaceAll("");
        // Handle leading minus sign
        if (s.trim().startsWith("-")) cleaned = "-" + cleaned;
        try {
            // Example: " -3px" is stripped to "3", then the leading minus is restored to give -3.
            return cleaned.isEmpty() || cleaned.equals("-") ? fallback : Float.parseFloat(cleaned);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Edges are rounded to one decimal place, so 12.34 becomes 12.3 and 12.35 becomes 12.4.
     */
    public static SvgShape newShape(boolean ellipse, float x1, float y1, float x2, float y2,
                                    String fill, String stroke, float strokeWidth) {
        SvgShape s = new SvgShape();
        s.ellipse = ellipse;
        s.bounds = new RectF(
                (float) (Math.round(x1 * 10.0) / 10.0),
                (float) (Math.round(y1 * 10.0) / 10.0),
                (float) (Math.round(x2 * 10.0) / 10.0),
                (float) (Math.round(y2 * 10.0) / 10.0));
        s.fillColor = fill;
        s.strokeColor = stroke;
        s.strokeWidth = strokeWidth;
        return s;
    }

}
