/*
 * Parses a sprite description from the class path into flat arrays: image rectangles, per-frame
 * module lists, collision points and packed animation frames. It then answers geometry queries and
 * paints onto an Android Canvas. A frame's modules point either at an image or at another frame
 * (type 16), so bounds and painting recurse through nested frames, and frame bounds are computed
 * once and cached. Every paint goes through prepare, which picks a tint from the variant or
 * palette and applies the alpha and highlight the caller has set. When the description has a font
 * line, frames are character codes drawn as text and the module data is bypassed.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A sprite sheet: images cut from one PNG, frames built of image and nested-frame modules,
 * animations of timed frames with offsets and flip flags, collision points per frame, and
 * palettes that tint it. A font sheet draws each character as a frame with the machine's
 * typeface. Sheets are described by text files on the class path (see load).
 */
final class SpriteSheet {
    /**
     * Bits combined in every flags argument; animation frame flags are masked with 3, so only
     * these two bits take effect.
     */
    static final int FLIP_X = 1, FLIP_Y = 2;

    private Bitmap image;
    /**
     * Image id n occupies indices n*4 to n*4+3.
     */
    private int[] imageRects = new int[0];            // x, y, w, h per image
    /**
     * One array per frame id; ids never declared are null. Module type 16 means the id names
     * another frame, 0 means an image.
     */
    private int[][] frameModules = new int[0][];      // type, id, x, y per module
    /**
     * Filled lazily by bounds; allocated at the end of load with one slot per frame.
     */
    private int[][] frameBounds;                      // left, top, width, height
    private int[][] collisionPoints = new int[0][];
    /**
     * Index of each animation's first entry in the flat per-frame arrays below, which are read at
     * animFrameStart[anim] + frame.
     */
    short[] animFrameStart = new short[0];
    private int[] animFrameCount = new int[0];
    private int[] animFrames = new int[0], animTimes = new int[0], animOffsetX = new int[0], animOffsetY = new int[0];
    byte[] animFrameFlags = new byte[0];
    /**
     * Palettes start with one zero slot, so palette 0 always exists; variant -1 selects no
     * variant.
     */
    private int[] palettes = new int[1], variants = new int[0];
    private int palette, variant = -1;
    /** Alpha 0 to 255 of the next paints; AnimatedSprite sets it around its own. */
    int alpha = 255;
    /** Paints brightened while set; AnimatedSprite sets it for its highlighted mode. */
    boolean highlight;
    private final Paint paint = new Paint();
    /**
     * Multiplying by white leaves colours unchanged, and adding 0x60 to each channel brightens
     * them.
     */
    private static final LightingColorFilter HIGHLIGHT = new LightingColorFilter(0xFFFFFF, 0x606060);
    /** The tint filter last made, kept while the tint stays the same. */
    private PorterDuffColorFilter tintFilter;
    /**
     * The tint that tintFilter was made for; 0 matches the initial null filter.
     */
    private int filterTint;
    private Paint textPaint;

    /**
     * Reads /sprites/name.txt. Lines: "png name"; "img id x y w h"; "frame ids (i|f)id x y ...";
     * "anim ids frames ms [offsetX offsetY flags]" where frames is "3", "0,1,2" or "0*8";
     * "points ids x y ..."; "pal n rrggbb"; "var n rrggbb"; "font size". Ids may be a range a-b.
     */
    static SpriteSheet load(String name) {
        SpriteSheet sheet = new SpriteSheet();
        ArrayList<int[]> frames = new ArrayList<int[]>();
        ArrayList<int[]> points = new ArrayList<int[]>();
        ArrayList<int[]> anims = new ArrayList<int[]>();
        ArrayList<int[]> images = new ArrayList<int[]>();
        // A missing resource, a short line or a malformed number ends in the IllegalStateException
        // below, which names the sheet.
        try (InputStream in = SpriteSheet.class.getResourceAsStream("/sprites/" + name + ".txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                // Trimming first makes a blank line split into one empty word, which the next test
                // skips along with lines starting with #.
                String[] w = line.trim().split("\\s+");
                if (w[0].length() == 0 || w[0].startsWith("#")) {
                    continue;
                }
                // Unknown keywords are ignored.
                switch (w[0]) {
                    case "png":
                        try (InputStream png = SpriteSheet.class.getResourceAsStream("/sprites/" + w[1] + ".png")) {
                            sheet.image = BitmapFactory.decodeStream(png);
                        }
                        break;
                    case "img":
                        put(images, Integer.parseInt(w[1]), ints(w, 2));
                        break;
                    case "frame":
                    case "points":
                    case "anim":
                        // Each id in a range such as 2-4 gets its own array parsed from the same
                        // words.
                        int[] range = range(w[1]);
                        for (int id = range[0]; id <= range[1]; id++) {
                            put(w[0].equals("frame") ? frames : w[0].equals("points") ? points : anims, id, modules(w, id - range[0]));
                        }
                        break;
                    case "pal":
                        // The alpha byte is forced opaque; for example, "pal 2 ff0000" stores
                        // 0xFFFF0000 at index 2, which grows palettes to length 3.
                        sheet.palettes = set(sheet.palettes, Integer.parseInt(w[1]), 0xFF000000 | Integer.parseInt(w[2], 16));
                        break;
                    case "var":
                        sheet.variants = set(sheet.variants, Integer.parseInt(w[1]), 0xFF000000 | Integer.parseInt(w[2], 16));
                        break;
                    case "font":
                        sheet.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        sheet.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                        sheet.textPaint.setTextSize(Integer.parseInt(w[1]));
                        break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("sprite sheet " + name, e);
        }
        // Images are flattened four ints each, in id order, so the offset of an image is its id
        // times four.
        sheet.imageRects = new int[images.size() * 4];
        for (int i = 0; i < images.size(); i++) {
            System.arraycopy(images.get(i), 0, sheet.imageRects, i * 4, 4);
        }
        sheet.frameModules = frames.toArray(new int[0][]);
        sheet.collisionPoints = points.toArray(new int[0][]);
        sheet.buildAnimations(anims);
        sheet.frameBounds = new int[sheet.frameModules.length][];
        return sheet;
    }

    private static int[] range(String ids) {
        // The search for a dash starts at index 1, so "-3" parses as the single id -3 while "2-5"
        // gives {2, 5}.
        int dash = ids.indexOf('-', 1);
        return dash < 0 ? new int[]{Integer.parseInt(ids), Integer.parseInt(ids)}
                : new int[]{Integer.parseInt(ids.substring(0, dash)), Integer.parseInt(ids.substring(dash + 1))};
    }

    private static int[] ints(String[] w, int from) {
        // An empty array results when from equals the word count.
        int[] values = new int[w.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(w[from + i]);
        }
        return values;
    }

    /** Frame modules as (type, id, x, y), points as x, y, or an animation as (frame, ms, ...). */
    private static int[] modules(String[] w, int step) {
        if (w[0].equals("points")) {
            return ints(w, 2);
        }
        if (w[0].equals("anim")) {
            String frames = w[2];
            int[] list;
            // "0*8" repeats frame 0 eight times; "0,1,2" lists frames; a single "3" passes through
            // the comma split as a one-element list.
            if (frames.contains("*")) {
                String[] parts = frames.split("\\*");
                list = new int[Integer.parseInt(parts[1])];
                java.util.Arrays.fill(list, Integer.parseInt(parts[0]));
            } else {
                String[] parts = frames.split(",");
                list = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    list[i] = Integer.parseInt(parts[i]);
                }
            }
            // The words after the frame list (ms, offsetX, offsetY, flags) are shared by every
            // frame in the list, and any missing ones become 0; "anim 1 0,1 100" gives
            // {0,100,0,0,0, 1,100,0,0,0}.
            int[] extra = ints(w, 3);
            int[] anim = new int[list.length * 5];
            for (int i = 0; i < list.length; i++) {
                anim[i * 5] = list[i];
                for (int k = 0; k < 4; k++) {
                    anim[i * 5 + 1 + k] = k < extra.length ? extra[k] : 0;
                }
            }
            return anim;
        }
        // Each module takes three words, "(i|f)id x y", and integer division drops a trailing
        // incomplete triple; "frame 0 i3 10 20 f1 0 0" gives {0,3,10,20, 16,1,0,0}.
        int[] m = new int[(w.length - 2) / 3 * 4];
        for (int i = 0; i < m.length / 4; i++) {
            String token = w[2 + i * 3];
            // Any first letter other than f counts as an image module.
            m[i * 4] = token.charAt(0) == 'f' ? 16 : 0;
            m[i * 4 + 1] = Integer.parseInt(token.substring(1));
            m[i * 4 + 2] = Integer.parseInt(w[3 + i * 3]);
            m[i * 4 + 3] = Integer.parseInt(w[4 + i * 3]);
        }
        return m;
    }

    private static void put(ArrayList<int[]> list, int id, int[] value) {
        // Pads with nulls so ids may be declared out of order; a later line with the same id
        // replaces the earlier one.
        while (list.size() <= id) {
            list.add(null);
        }
        list.set(id, value);
    }

    private static int[] set(int[] array, int index, int value) {
        // Grows the array to index + 1 with zeroed new slots; the caller must keep the returned
        // array.
        if (index >= array.length) {
            array = java.util.Arrays.copyOf(array, index + 1);
        }
        array[index] = value;
        return array;
    }

    private void buildAnimations(ArrayList<int[]> anims) {
        // The first pass counts the packed frames so the parallel arrays are sized once. The
        // second pass copies each animation's five-int groups contiguously in id order.
        int total = 0;
        for (int[] a : anims) {
            total += a == null ? 0 : a.length / 5;
        }
        animFrameStart = new short[anims.size()];
        animFrameCount = new int[anims.size()];
        animFrames = new int[total];
        animTimes = new int[total];
        animOffsetX = new int[total];
        animOffsetY = new int[total];
        animFrameFlags = new byte[total];
        int at = 0;
        for (int i = 0; i < anims.size(); i++) {
            int[] a = anims.get(i);
            animFrameStart[i] = (short) at;
            // An undeclared animation id gets a count of 0 and a start equal to the next position.
            animFrameCount[i] = a == null ? 0 : a.length / 5;
            for (int k = 0; k < animFrameCount[i]; k++, at++) {
                animFrames[at] = a[k * 5];
                animTimes[at] = a[k * 5 + 1];
                animOffsetX[at] = a[k * 5 + 2];
                animOffsetY[at] = a[k * 5 + 3];
                // Flags are cut to a byte here and masked to the two flip bits when they are used.
                animFrameFlags[at] = (byte) a[k * 5 + 4];
            }
        }
    }

    // ---- frames and modules

    int getModuleCount(int frame) {
        return frameModules[frame].length / 4;
    }

    int getModuleType(int frame, int module) {
        return frameModules[frame][module * 4];
    }

    int getModuleId(int frame, int module) {
        return frameModules[frame][module * 4 + 1];
    }

    int getModuleX(int frame, int module) {
        return frameModules[frame][module * 4 + 2];
    }

    int getModuleY(int frame, int module) {
        return frameModules[frame][module * 4 + 3];
    }

    int getImageWidth(int imageId) {
        return imageRects[imageId * 4 + 2];
    }

    int getImageHeight(int imageId) {
        return imageRects[imageId * 4 + 3];
    }

    /** Left, top, width and height of a frame around its origin. */
    private int[] bounds(int frame) {
        // Font sheets compute bounds on every call and skip the frameBounds cache.
        if (textPaint != null) {
            Paint.FontMetricsInt m = textPaint.getFontMetricsInt();
            // A glyph's cell is three advances wide; labels step by a third of it.
            return new int[]{0, m.ascent, 3 * Math.round(textPaint.measureText(String.valueOf((char) frame))), m.descent - m.ascent};
        }
        // Computed once per frame and reused by every later query and paint.
        if (frameBounds[frame] == null) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int m = 0; m < getModuleCount(frame); m++) {
                int x = getModuleX(frame, m), y = getModuleY(frame, m), w, h;
                // A nested frame contributes its own bounds, shifted by the module offset.
                if (getModuleType(frame, m) == 16) {
                    int[] sub = bounds(getModuleId(frame, m));
                    x += sub[0];
                    y += sub[1];
                    w = sub[2];
                    h = sub[3];
                } else {
                    w = getImageWidth(getModuleId(frame, m));
                    h = getImageHeight(getModuleId(frame, m));
                }
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + w);
                bottom = Math.max(bottom, y + h);
            }
            // A frame without modules keeps left at MAX_VALUE above right at MIN_VALUE and gets
            // all-zero bounds. For example, a 10x5 image at (2,3) plus a 4x4 image at (-1,0) give
            // left -1, top 0, right 12 and bottom 8, so {-1, 0, 13, 8}.
            frameBounds[frame] = left > right ? new int[4] : new int[]{left, top, right - left, bottom - top};
        }
        return frameBounds[frame];
    }

    int getFrameLeft(int frame) {
        return bounds(frame)[0];
    }

    int getFrameTop(int frame) {
        return bounds(frame)[1];
    }

    int getFrameWidth(int frame) {
        return bounds(frame)[2];
    }

    int getFrameHeight(int frame) {
        return bounds(frame)[3];
    }

    /** Fills rect with left, top, right, bottom of frame drawn at x, y with flags. */
    void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        int[] b = bounds(frame);
        // Flipping mirrors the bounds about x, so the left edge becomes x minus (left + width);
        // bounds {-1,0,13,8} at x 100 flipped span 88 to 101.
        rect[0] = (flags & FLIP_X) != 0 ? x - b[0] - b[2] : x + b[0];
        rect[1] = (flags & FLIP_Y) != 0 ? y - b[1] - b[3] : y + b[1];
        rect[2] = rect[0] + b[2];
        rect[3] = rect[1] + b[3];
    }

    // ---- animations

    int getAnimationCount() {
        return animFrameStart.length;
    }

    int getAnimFrameCount(int anim) {
        return animFrameCount[anim];
    }

    int getAnimFrame(int anim, int frame) {
        return animFrames[animFrameStart[anim] + frame];
    }

    int getAnimFrameTime(int anim, int frame) {
        return animTimes[animFrameStart[anim] + frame];
    }

    int getAnimOffsetX(int anim, int frame) {
        return animOffsetX[animFrameStart[anim] + frame];
    }

    int getAnimOffsetY(int anim, int frame) {
        return animOffsetY[animFrameStart[anim] + frame];
    }

    private int animFlags(int anim, int frame, int flags) {
        // XOR lets a frame's own flip toggle the caller's, so a frame flipped in both places is
        // drawn unflipped.
        return flags ^ (animFrameFlags[animFrameStart[anim] + frame] & 3);
    }

    void getAnimFrameRect(int[] rect, int anim, int frame, int x, int y, int flags) {
        int ox = getAnimOffsetX(anim, frame), oy = getAnimOffsetY(anim, frame);
        // The animation offset is mirrored when the caller flips, matching paintAnimFrame, so the
        // rectangle covers what is painted.
        getFrameRect(rect, getAnimFrame(anim, frame), x + ((flags & FLIP_X) != 0 ? -ox : ox), y + ((flags & FLIP_Y) != 0 ? -oy : oy), animFlags(anim, frame, flags));
    }

    // ---- collision points

    /**
     * The frame's collision points (x, y pairs) written into out when they fit (the rest of out
     * zeroed), else in a new array; null when the frame has none.
     */
    int[] getCollisionPoints(int frame, int[] out, int first, int count) {
        int[] points = frame < collisionPoints.length ? collisionPoints[frame] : null;
        if (points == null) {
            return null;
        }
        // n counts ints, two per point, and a negative count takes every point from first on. With
        // 3 points, first 1 and count -1, n is 4 ints copied from index 2.
        int n = count < 0 ? points.length - first * 2 : count * 2;
        int[] target = out != null && out.length >= n ? out : new int[n];
        // The whole of a reused out array is cleared, so slots past n read 0.
        java.util.Arrays.fill(target, 0);
        System.arraycopy(points, first * 2, target, 0, n);
        return target;
    }

    int getCollisionPointCount(int frame, int unused) {
        // Counts x, y pairs, giving 0 for frames beyond the list or without points.
        return frame < collisionPoints.length && collisionPoints[frame] != null ? collisionPoints[frame].length / 2 : 0;
    }

    // ---- palettes and painting

    void setPalette(int palette) {
        this.palette = palette;
    }

    void setPaletteVariant(int variant) {
        this.variant = variant;
    }

    private Paint prepare() {
        // The variant wins when it is in range and nonzero; otherwise a palette above 0 and in
        // range gives the tint; otherwise 0 means no tint, so palette 0 never tints images.
        int tint = variant >= 0 && variant < variants.length && variants[variant] != 0 ? variants[variant]
                : palette > 0 && palette < palettes.length ? palettes[palette] : 0;
        if (textPaint != null) {
            // Text takes its colour straight from the palette, including palette 0, and is white
            // when none is set; tint filters and highlight are not applied to text.
            textPaint.setColor(palette < palettes.length && palettes[palette] != 0 ? palettes[palette] : 0xFFFFFFFF);
            textPaint.setAlpha(alpha);
            return textPaint;
        }
        // A new filter is built only when the tint changes, so repeated paints in the same tint
        // reuse it.
        if (tint != filterTint) {
            filterTint = tint;
            tintFilter = tint == 0 ? null : new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
        // Highlight replaces the tint filter rather than combining with it.
        paint.setColorFilter(highlight ? HIGHLIGHT : tintFilter);
        paint.setAlpha(alpha);
        return paint;
    }

    void paintFrame(Canvas g, int frame, int x, int y, int flags) {
        if (textPaint != null) {
            // A font frame is a character code drawn with x, y as the baseline start; flags are
            // ignored.
            g.drawText(String.valueOf((char) frame), x, y, prepare());
            return;
        }
        Paint p = prepare();
        for (int m = 0; m < getModuleCount(frame); m++) {
            int mx = getModuleX(frame, m), my = getModuleY(frame, m), id = getModuleId(frame, m);
            if (getModuleType(frame, m) == 16) {
                // The nested frame's origin is mirrored when flipped, and the flags pass through
                // so its own modules mirror too.
                paintFrame(g, id, (flags & FLIP_X) != 0 ? x - mx : x + mx, (flags & FLIP_Y) != 0 ? y - my : y + my, flags);
                continue;
            }
            int w = getImageWidth(id), h = getImageHeight(id);
            // A flipped module takes the mirrored rectangle; at x 100 with mx 10 and w 20 it spans
            // 70 to 90.
            int left = (flags & FLIP_X) != 0 ? x - mx - w : x + mx;
            int top = (flags & FLIP_Y) != 0 ? y - my - h : y + my;
            Rect src = new Rect(imageRects[id * 4], imageRects[id * 4 + 1], imageRects[id * 4] + w, imageRects[id * 4 + 1] + h);
            g.save();
            // Scaling by -1 about the destination centre mirrors the bitmap in place, and save and
            // restore keep that transform to this one module.
            g.scale((flags & FLIP_X) != 0 ? -1 : 1, (flags & FLIP_Y) != 0 ? -1 : 1, left + w / 2f, top + h / 2f);
            g.drawBitmap(image, src, new Rect(left, top, left + w, top + h), p);
            g.restore();
        }
    }

    void paintAnimFrame(Canvas g, int anim, int frame, int x, int y, int flags) {
        int ox = getAnimOffsetX(anim, frame), oy = getAnimOffsetY(anim, frame);
        // Offsets and flags combine as in getAnimFrameRect.
        paintFrame(g, getAnimFrame(anim, frame), x + ((flags & FLIP_X) != 0 ? -ox : ox), y + ((flags & FLIP_Y) != 0 ? -oy : oy), animFlags(anim, frame, flags));
    }

    // ---- font sheets

    int getCharFrame(char c) {
        // Font sheets use the character code itself as the frame index.
        return c;
    }

    /** Draws text anchored as J2ME does: 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top, 32 bottom. */
    void drawString(Canvas g, String text, int x, int y, int anchor) {
        Paint p = prepare();
        float width = p.measureText(text);
        Paint.FontMetrics m = p.getFontMetrics();
        // Horizontal: centre, then right, else the left edge at x.
        float left = (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
        // Android ascent is negative, so subtracting it puts the text top at y. With ascent -20
        // and descent 5, the top anchor gives a baseline at y+20, centre gives y+7.5 and bottom
        // gives y-5.
        float base = (anchor & 2) != 0 ? y - (m.ascent + m.descent) / 2 : (anchor & 32) != 0 ? y - m.descent : y - m.ascent;
        g.drawText(text, left, base, p);
    }

    int stringWidth(String text) {
        // Measures with the paint prepare returns, which is the font paint on a font sheet.
        return Math.round(prepare().measureText(text));
    }
}
