/*
 * Serves fonts and images from one shared instance: getFont loads each weight's typeface on first
 * use, and getBitmapDrawable and getNinePatch look up drawables keyed by path, size and nine-patch
 * flag. A drawable not yet built comes from a bitmap that the LRU cache creates on demand through
 * ImageCache.loadBitmap, which decodes bundled resources and image files or renders SVG files.
 * When no bitmap can be produced, an uncached question-mark placeholder is returned, the
 * requesting view is registered to wait and the Gui2Activity root is asked to download missing
 * image files. Lookups and loading rely on Gui2Activity and its root being present.
 */
package no.torsadex.smartly.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.activities.Gui2Activity;
import no.torsadex.gui.drawing.GuiBaseView;

/**
 * This class serves fonts and images within the application to limit memory usage.
 *
 * One typeface is kept per font weight (light, regular, bold), loaded from the Ubuntu fonts in the assets folder.
 *
 * Images are decoded or rendered on demand and kept in an LRU cache that is cleared if an out of memory
 * condition occurs.
 */
public class ResourceCache {

    public enum FontWeight { LIGHT, REGULAR, BOLD }

    /**
     * Built when the class is first used, so Global's context must already be set by then.
     */
    private static final ResourceCache INSTANCE = new ResourceCache();
    private Typeface lightTypeface;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    // Internal LRU cache of decoded or rendered bitmaps
    private LruCache<ImageSpec, Bitmap> bitmapCache;

    // Drawables built from the cached bitmaps
    HashMap<ImageSpec, Drawable> drawableCache = new HashMap<>();

    // Android assets, used to load the fonts
    private AssetManager assets;

    private ResourceCache() {
        assets = Global.getContext().getAssets();

        // Retrieve amount of memory available to the application in kilobytes
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Set aside 1/8th of the heap for the bitmap cache
        final int cacheSize = maxMemory / 8;
        // The budget is in kilobytes to match sizeOf: a 256 MB heap gives maxMemory 262144 KB and
        // a cache of 32768 KB.
        bitmapCache = new ImageCache(cacheSize);
    }

    public static ResourceCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each weight is loaded from assets on its first request and reused after that; a null weight
     * loads nothing and returns the regular typeface, which is still null if it was never
     * requested.
     */
    public Typeface getFont(FontWeight fontWeight) {
        if (fontWeight == FontWeight.REGULAR && regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-R.ttf");
        } else if (fontWeight == FontWeight.BOLD && boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-B.ttf");
        } else if (fontWeight == FontWeight.LIGHT && lightTypeface == null) {
            lightTypeface = Typeface.createFromAsset(assets, "fonts/Ubuntu-L.ttf");
        }
        if (fontWeight == FontWeight.BOLD) {
            return boldTypeface;
        } else if (fontWeight == FontWeight.LIGHT) {
            return lightTypeface;
        }
        return regularTypeface;
    }

    /**
     * Fetch or render an image as requested. Raster images are decoded and cached in their unscaled form,
     * while SVG images are rendered to the requested size. If the image isn't available, a placeholder is
     * returned and the missing image files are requested.
     *
     * @param src is an image file, either svg, png or jpg
     * @param width is the requested width of the image
     * @param height is the requested height of the image.
     * @param requester the view waiting for the image, may be null
     * @return a drawable, or null if no image can be served
     */
    public BitmapDrawable getBitmapDrawable(String src, int width, int height, GuiBaseView requester) {
        // Since && binds tighter than ||, only a request with both sides negative is refused; a
        // single -1 side passes and, for SVGs, keeps the aspect ratio.
        if (src == null || Gui2Activity.getInstance() == null || Gui2Activity.getInstance().getRoot() == null || width < 0 && height < 0) {
            return null;
        }
        ImageSpec imageSpec = new ImageSpec(src, width, height);
        // Keyed by the exact requested size, so the same image at two sizes gives two drawables.
        BitmapDrawable b = (BitmapDrawable) drawableCache.get(imageSpec);
        if (b == null) {
            // raster images are stored in their base form in the bitmap cache
            ImageSpec bitmapSpec = !src.endsWith("svg") ? new ImageSpec(src, 0, 0) : imageSpec;
            // On a miss LruCache calls create, which loads the bitmap; a null result is not
            // stored, so a missing file is tried again on the next request.
            Bitmap bitmap = bitmapCache.get(bitmapSpec);
            if (bitmap != null) {
                b = new BitmapDrawable(Global.getContext().getResources(), bitmap);
                // Filtering smooths the bitmap when the drawable is drawn at a different size.
                b.setFilterBitmap(true);
                drawableCache.put(imageSpec, b);
            }

            // The image isn't available yet: render an uncached placeholder and request the missing files
            else {
                Paint paint = new Paint();
                paint.setTypeface(getInstance().getFont(ResourceCache.FontWeight.BOLD));
                paint.setAntiAlias(true);

                paint.setColor(Color.BLACK);
                // The question mark is 70% of the height, e.g. 35 px text for a 50 px tall
                // placeholder.
                paint.setTextSize(height * .7f);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);

                // Each side is at least 1 px because createBitmap rejects non-positive sizes, so a
                // side of -1 also becomes 1.
                bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                // Mostly opaque white (alpha 221 of 255) behind a 4 px black outline.
                c.drawARGB(221, 255, 255, 255);
                c.drawRect(0, 0, width, height, paint);
                int xPos = (width / 2);
                // Centers the glyph vertically: ascent is negative, so for height 50, ascent -26
                // and descent 7 the baseline is (50 + 19) / 2 = 34.5.
                float yPos = (height - (paint.ascent() + paint.descent())) / 2;
                c.drawText("?", xPos, yPos, paint);

                b = new BitmapDrawable(Global.getContext().getResources(), bitmap);
                // The placeholder is not put in the drawable cache, so the next call tries the
                // bitmap cache again once the files have arrived.
                if (requester != null) {
                    Gui2Activity.getInstance().getRoot().addViewWaitingForImage(requester);
                }
                Gui2Activity.getInstance().getRoot().getGuiActivity().downloadMissingImageFiles();
            }
        }
        return b;
    }

    public BitmapDrawable getBitmapDrawable(int id) {
        // Bundled resources use the path form "R.drawable.<id>", which loadBitmap parses back to
        // the id; size 0x0 means natural size.
        return getBitmapDrawable("R.drawable." + id, 0, 0, null);
    }

    public NinePatchDrawable getNinePatch(String src, int width, int height) {
        ImageSpec imageSpec = new ImageSpec(src, width, height);
        // Set before the lookups so equals and hashCode keep nine-patch entries apart from plain
        // ones of the same path and size.
        imageSpec.ninePatch = true;
        NinePatchDrawable b = (NinePatchDrawable)drawableCache.get(imageSpec);
        if (b == null) {
            Bitmap bitmap = bitmapCache.get(imageSpec);
            if (bitmap != null) {
                // A third of the bitmap's width, e.g. 30 for a 90 px bitmap, so the values passed
                // are 0, 30, the height and 60.
                int commonWidth = bitmap.getWidth() / 3;
                b = new NinePatchDrawable(Global.getContext().getResources(),
                        NinePatchBitmapFactory.createNinePatch(bitmap, 0, commonWidth, bitmap.getHeight(), bitmap.getWidth() - commonWidth, "ninePatchImageName"));
            }
            drawableCache.put(imageSpec, b);
        }
        return b;
    }

    /**
     * Empties both caches without recycling anything, so drawables already handed out keep their
     * bitmaps.
     */
    public void clear() {
        bitmapCache.evictAll();
        drawableCache.clear();
        System.gc();
    }

    /**
     * Key for both caches; path must not be null because equals and hashCode dereference it.
     */
    class ImageSpec {
        String path;
        int width, height;
        boolean ninePatch;

        ImageSpec(String path, int width, int height) {
            this.path = path;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (! (other instanceof ImageSpec)) {
                return true;
            } else {
                ImageSpec specOther = (ImageSpec)other;
                boolean equal = this.path.equals(specOther.path) && this.width == specOther.width && this.height == specOther.height &&
                       this.ninePatch == specOther.ninePatch;
                return equal;
            }
        }

        @Override
        public int hashCode() {
            int hash = 403 + (ninePatch ? 1 : 0);
            hash = 31 * hash + width;
            hash = 31 * hash + height;
            hash = 31 * hash + path.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            // Gives text such as "logo.png, 100x50", with ".9" appended for nine-patch keys.
            return new StringBuilder().append(path).append(", ").append(width).append("x").append(height).append(ninePatch ? ".9" : "").toString();
        }
    }

    /**
     * Raw LruCache whose create hook loads the bitmap on a miss and whose sizeOf counts kilobytes,
     * matching the constructor's budget.
     */
    class ImageCache extends LruCache {

        private BitmapFactory.Options decodeOptions;

        public ImageCache(int size) {
            super(size);
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inDither = false;
            decodeOptions.inInputShareable = true;
            decodeOptions.inPurgeable = true;
            // One 32 KB scratch buffer is shared by every decode that uses these options.
            decodeOptions.inTempStorage = new byte[32 * 1024];
        }

        @Override
        protected Object create(Object key) {
            return loadBitmap((ImageSpec)key);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            Bitmap bmp = (Bitmap)value;
            // Kilobytes are width times height times bytes per pixel (2 for RGB_565, else 4) over
            // 1024: a 100x100 ARGB_8888 bitmap counts 39, one under 256 pixels counts 0.
            int result = bmp.getWidth() * bmp.getHeight();
            Bitmap.Config storeAs = bmp.getConfig();
            if (storeAs != null && storeAs.equals(Bitmap.Config.RGB_565)) {
                result = result * 2 / 1024;
            } else {
                result = result * 4 / 1024;
            }
            return result;
        }

        private Bitmap loadBitmap(ImageSpec imageSpec) {
            // A null return, here or after a failed load, is taken by LruCache as nothing to
            // cache.
            if (TextUtils.isEmpty(imageSpec.path)) {
                return null;
            }
            Bitmap bitmap = null;

            String path = imageSpec.path;
            int width = imageSpec.width;
            int height = imageSpec.height;

            if (path.startsWith("R.drawable.")) {
                // Skips the 11-character "R.drawable." prefix; a non-numeric rest throws
                // NumberFormatException out of the cache lookup.
                int resourceID = Integer.parseInt(path.substring(11));
                Resources resources = Global.getContext().getResources();
                try {
                    bitmap = BitmapFactory.decodeResource(resources, resourceID, decodeOptions);
                } catch (OutOfMemoryError e) {
                    Debugger.e("cache", "OOM loading bundled image " + resources.getResourceEntryName(resourceID));
                    // On OOM, images unused by the root are freed and both caches emptied before
                    // one retry; a second failure leaves the result null.
                    Gui2Activity.getInstance().getRoot().freeUnusedImages();
                    clear();
                    System.gc();
                    try {
                        bitmap = BitmapFactory.decodeResource(resources, resourceID, decodeOptions);
                    } catch (Throwable ex) {
                        Debugger.e(ex, "Resourcecache gives up trying to load " + resources.getResourceEntryName(resourceID));
                    }
                }
            } else if (path.endsWith("svg")) {

                File file = Gui2Activity.getInstance().getRoot().getFileForImageName(path);
                try {
                    SVG svg;
                    // Only paths starting with timer_week_knob are rewritten: a fill-opacity given
                    // as a hex value such as "#80" becomes "1" before parsing.
                    if (path.startsWith("timer_week_knob")) {
                        String svgString = StreamUtility.streamToString(new FileInputStream(file));
                        svgString = svgString.replaceAll("fill-opacity=\"#([0-9a-fA-F]+)\"", "fill-opacity=\"1\"");
                        svg = SVG.getFromString(svgString);
                    } else {
                        svg = SVG.getFromInputStream(new FileInputStream(file));
                    }

                    // With either side 0 the document's own size is used, e.g. a 48x24 document
                    // renders at 48x24.
                    if (width == 0 || height == 0) {
                        // No size requested: render at the document's own size
                        width = Math.round(svg.getDocumentWidth());
                        height = Math.round(svg.getDocumentHeight());
                    } else {
                        // A size was requested: a side given as -1 keeps the aspect ratio, then the image is stretched
                        // to the resulting size
                        if (svg.getDocumentViewBox() == null) {
                            // A view box from the document size gives the stretch below a source
                            // area to scale.
                            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
                        }

                        // Falls back to the view box when the document declares no positive size.
                        float svgWidth = (svg.getDocumentWidth() > 0) ? svg.getDocumentWidth() : svg.getDocumentViewBox().width();
                        float svgHeight = (svg.getDocumentHeight() > 0) ? svg.getDocumentHeight() : svg.getDocumentViewBox().height();

                        if (width == -1) {
                            // For a 200x100 document asked for at -1x50: width = round(200 * 50 /
                            // 100) = 100.
                            width = Math.round(svgWidth * ((float) height / svgHeight));
                        } else if (height == -1) {
                            height = Math.round(svgHeight * ((float) width / svgWidth));
                        }

                        svg.setDocumentWidth(width);
                        svg.setDocumentHeight(height);
                        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
                    }
                    // A non-positive size throws here; the Throwable catch logs it and the result
                    // stays null.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    svg.renderToCanvas(new Canvas(bitmap));
                } catch (Throwable e) {
                    Debugger.e("resource", "Unable to render SVG " + path + ": " + e.getMessage());
                }
            } else {
                File file = Gui2Activity.getInstance().getRoot().getFileForImageName(path);

                try {
                    // decodeFile returns null rather than throwing for a missing or undecodable
                    // file, which makes getBitmapDrawable show a placeholder.
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
                } catch (Exception e) {
                    if (file != null && file.exists()) {
                        file.delete(); // file was corrupted or incomplete
                    }
                    Debugger.e("cache", "ResourceCache.imageCache couldn't find " + path);
                } catch (OutOfMemoryError e) {
                    // Same recovery as for bundled resources: free unused images, clear the
                    // caches, retry once.
                    Debugger.e("cache", "OOM Request unscaled image " + path);
                    Gui2Activity.getInstance().getRoot().freeUnusedImages();
                    clear();
                    System.gc();
                    try {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
                    } catch (Throwable ex) {
                        Debugger.e(e, "ResourceCache failed to deliver unscaled image " + path);
                    }
                }
            }
            return bitmap;
        }
    }
}
