/*
 * Builds rounded, square thumbnails from bitmaps decoded from resources, files, URLs or contact
 * photos. It caches them as PNG files under "contact" and "fdr" directories beneath
 * FdrManager.cacheRootDir, and also in ThumbMemCache when FdrOption enables it. The contact and
 * fdr setters check the memory cache first, then the disk file, and only when both miss do they
 * start a BitmapAsyncTask. That task runs the matching get...Thumb in the background and puts the
 * result into the ImageView. Disk file names join an id and the size, so the static clear methods
 * can remove every size of one id by prefix.
 */
package com.miritor.cmn;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.Html;
import android.widget.ImageView;

import com.miritor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {

    Context     context;
    String      cacheRootDir               = null;
    /**
     * FdrManager.cacheRootDir is read once here, so it must already be set when an instance is
     * created, or the paths begin with "null". THUMB_RADIUS is 5 dip in pixels, for example 10 at
     * density 2.0.
     */
    public ImageHelper(Context context)    {
        this.context = context;
        cacheRootDir = FdrManager.cacheRootDir;
        contactLocalPath = cacheRootDir + "/contact/";
        fdrLocalPath = cacheRootDir + "/fdr/";
        THUMB_RADIUS = convDip2Pixcel(5);
    }

    String       contactLocalPath ;
    String       fdrLocalPath ;

    /**
     * Corner radius in pixels that getThumb applies to every thumbnail.
     */
    int          THUMB_RADIUS;
    /**
     * Fills an opaque rounded rectangle on a transparent ARGB_8888 canvas of the same size as src,
     * then draws src with SRC_IN so that only the pixels inside the rectangle remain, which leaves
     * the corners transparent. src is recycled, so callers must not use it afterwards. On an
     * exception inside the try, the default image resource is rounded instead.
     */
    protected Bitmap getRoundedBitmap(Bitmap src, int radius_pixcels) {
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dst);

        try {
            Paint paint = new Paint();
            Rect  rect  = new Rect(0, 0, src.getWidth(), src.getHeight());

            RectF   rectF = new RectF(rect);
            float   roundPx = radius_pixcels;

            paint.setAntiAlias(true);
            // Clears the canvas to full transparency so the area outside the rounded rectangle
            // stays empty under SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the alpha of this colour matters, because SRC_IN keeps source pixels wherever
            // this shape is opaque.
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // The transfer mode must be set after the mask is drawn, so the mask itself is painted
            // normally.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, rect, rect, paint);
            src.recycle();
        }
        catch (Exception e) {
            FdrUtil.log("while making image rounded " + e.toString());
            dst = getRoundedBitmap(R.drawable.img_default, radius_pixcels);
        }

        return dst;
    }

    protected Bitmap getRoundedBitmap(int resId, int radius_pixcels) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        return getRoundedBitmap(src, radius_pixcels);
    }
    /**
     * Any exception while opening or decoding the file is swallowed, and null is returned when the
     * file cannot be opened.
     */
    protected Bitmap getRoundedBitmap(File imageFile, int radius_pixcels) {
        Bitmap src = null;
        try {
            src = BitmapFactory.decodeStream(new FileInputStream(imageFile));
            src = getRoundedBitmap(src, radius_pixcels);
        }
        catch(Exception e) {
        }

        return src;
    }

    protected Bitmap getRoundedBitmap(String imagePath, int radius_pixcels) {
        Bitmap src = BitmapFactory.decodeFile(imagePath);
        return getRoundedBitmap(src, radius_pixcels);
    }

    /**
     * pixelSize is treated as dip and turned into pixels. The longer side is cropped to a centred
     * square, which is scaled and then rounded with THUMB_RADIUS.
     */
    public Bitmap getThumb(Bitmap src, double pixelSize) {

        Bitmap thumb;
        int size;

        size = convDip2Pixcel(pixelSize);

        // For a 400x300 source the crop starts at x=(400-300)/2=50 and is 300x300. A square source
        // skips both branches.
        if(src.getWidth() > src.getHeight()) //횡
            src = Bitmap.createBitmap(src, (src.getWidth() - src.getHeight()) / 2, 0, src.getHeight(), src.getHeight());
        else if(src.getHeight() > src.getWidth()) //종
            src = Bitmap.createBitmap(src, 0, (src.getHeight() - src.getWidth()) / 2, src.getWidth(), src.getWidth());

        // With pixelSize 40 at density 2.0, the square becomes 80x80.
        src = Bitmap.createScaledBitmap(src, size, size, true);

        thumb = getRoundedBitmap(src, THUMB_RADIUS);
        src.recycle();
        return thumb;
    }

    /**
     * An unreadable file is caught here, and null is returned.
     */
    public Bitmap getThumb(File imageFile, double size) {
        Bitmap src = null;
        try {
            src = BitmapFactory.decodeStream(new FileInputStream(imageFile));

            src = getThumb(src, size);
        }
        catch(Exception e)    {
        }

        return src;
    }

    /**
     * When fromURL fails it returns null, getThumb then throws on it, and the error is logged, so
     * the method returns null.
     */
    public Bitmap getThumb(String path, double size) {
        Bitmap bitmap = null;
        try {
            bitmap = fromURL(path);
            bitmap = getThumb(bitmap, size);
        }
        catch(Exception e)    {
            FdrUtil.log("ImageHelper.getThumb : " + e.toString());
        }
        return bitmap;
    }
    public Bitmap getThumb(int resId, double size) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        return getThumb(src, size);
    }
    /**
     * Returns null with no task when the memory cache already holds the image. Otherwise it
     * downloads and builds the thumb on a background task, with no disk cache step, and stores the
     * result in the memory cache.
     */
    public BitmapAsyncTask setThumbBitmapAsync(ImageView imageView, final String fdrId, String url, double thumbSize) {
        if(FdrOption.isUseMemCache()) {
            Bitmap bitmap = ThumbMemCache.getServerThumb(fdrId, url, thumbSize);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);

                return null;
            }
        }

        BitmapAsyncTask task = new BitmapAsyncTask(imageView) {
            @Override
            protected Bitmap doInBackgroundInternal(Object... params) {
                // The params arrive in the order passed to execute: the url, then the size boxed
                // as a Double.
                String url = (String) params[0];
                double size = (Double) params[1];
                Bitmap bitmap = getThumb(url, size);

                if (FdrOption.isUseMemCache()) {
                    ThumbMemCache.putServerThumb(fdrId, url, size, bitmap);
                }

                return bitmap;
            }
        };

        task.execute(url, thumbSize);
        return task;
    }

    /**
     * The background step wraps doInBackgroundInternal so that any Throwable is logged and gives a
     * null result. The post-execute step, which runs on the UI thread, sets the result on the
     * ImageView.
     */
    public static abstract class BitmapAsyncTask extends AsyncTask<Object, Void, Bitmap> {
        ImageView imageView;
        public BitmapAsyncTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap rslt = null;
            try {
                rslt = doInBackgroundInternal(params);
            }
            catch(Throwable t) {
                FdrUtil.log("BitmapAsyncTask.doInBackground", t);
            }
            
            return rslt;
        }
        @Override
        protected void onPreExecute() {
        }
        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the view
         * is left unchanged.
         */
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                imageView.setImageBitmap(result);
            }
            catch(Throwable t) {

            }
        }
        
        /**
         * Runs on the background thread and receives the arguments given to execute.
         */
        protected abstract Bitmap doInBackgroundInternal(Object... params);
    }

    /**
     * Returns the cached PNG if one exists. Otherwise it opens the contact photo through
     * ContactsContract, makes a thumb and saves it. Because the size is a double, contact 42 at
     * size 40 maps to "42_40.0.png". Any failure, such as a contact with no photo, leaves thumb
     * null and falls back to the default thumbnail.
     */
    public Bitmap getContactThumb(long contactId, double pixelSize) {
        Bitmap thumb = null;
        try {
            File file = new File(contactLocalPath + contactId + "_" + pixelSize + ".png");
            if(file.exists()) {
                InputStream in = new FileInputStream(file);
                thumb = BitmapFactory.decodeStream(in);
                in.close();
            }
            else {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                // The directory must exist before FileOutputStream can create the file.
                file.getParentFile().mkdirs();

                InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);

                Bitmap rawThumb = BitmapFactory.decodeStream(stream);
                thumb = getThumb(rawThumb, pixelSize);

                FileOutputStream fout = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                thumb.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();

                stream.close();
            }
        }
        catch(Exception e)    {
        
        }

        if(thumb == null)
            thumb = getDefaultContactThumb(pixelSize);

        return thumb;
    }

    /**
     * A disk hit is decoded synchronously on the calling thread and also put into the memory
     * cache. Only a disk miss starts a background task. Returns null unless a task was started.
     */
    public BitmapAsyncTask setContactThumbBitmapAsync(ImageView imageView, long contactId, double thumbSize) {
        BitmapAsyncTask task = null;

        if(FdrOption.isUseMemCache()) {
            Bitmap bitmap = ThumbMemCache.getContactThumb(contactId, thumbSize);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return task;
            }
        }

        if(existContactThumbCache(contactId, thumbSize)) {
            Bitmap bitmap = getContactThumb(contactId, thumbSize);
            imageView.setImageBitmap(bitmap);

            if(FdrOption.isUseMemCache()) {
                ThumbMemCache.putContactThumb(contactId, thumbSize, bitmap);
            }
        }
        else {
            task = new BitmapAsyncTask(imageView) {
                @Override
                protected Bitmap doInBackgroundInternal(Object... params) {
                    // The params come in execute order: contactId boxed as a Long, then thumbSize
                    // boxed as a Double.
                    long contactId = (Long) params[0];
                    double thumbSize = (Double) params[1];
                    Bitmap bitmap = getContactThumb(contactId, thumbSize);

                    if (FdrOption.isUseMemCache()) {
                        ThumbMemCache.putContactThumb(contactId, thumbSize, bitmap);
                    }

                    return bitmap;
                }
            };

            task.execute(contactId, thumbSize);
        }

        return task;
    }

    /**
     * The name must match the one built in getContactThumb, or this check always misses.
     */
    public boolean existContactThumbCache(long contactId, double pixelSize){
        File file = new File(contactLocalPath + contactId + "_" + pixelSize + ".png");

        return file.exists();
    }

    /**
     * Works like getContactThumb, but fetches thumbPath over HTTP. thumbPath is not part of the
     * file name, so a new path for the same id and size still reads the old file until
     * clearFdrCache runs. Failures fall back to the default contact thumbnail.
     */
    public Bitmap getFdrThumb(String fdrId,String thumbPath, double pixelSize) {
        Bitmap thumb = null;
        try {
            File file = new File(fdrLocalPath + fdrId + "_" + pixelSize + ".png");
            if(file.exists()) {
                InputStream in = new FileInputStream(file);
                thumb = BitmapFactory.decodeStream(in);
                in.close();
            }
            else {
                file.getParentFile().mkdirs();
                thumb = fromURL(thumbPath);
                thumb = getThumb(thumb, pixelSize);

                FileOutputStream fout = new FileOutputStream(file);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();
            }
        }
        catch(Exception e)    {

        }

        if(thumb == null)
            thumb = getDefaultContactThumb(pixelSize);

        return thumb;
    }

    public boolean existFdrThumbCache(String fdrId, double pixelSize) {
        File file = new File(fdrLocalPath + fdrId + "_" + pixelSize + ".png");

        return file.exists();
    }

    /**
     * Uses the same memory, disk, then background order as setContactThumbBitmapAsync. Memory
     * entries are keyed by fdrId, thumbPath and size.
     */
    public BitmapAsyncTask setFdrThumbBitmapAsync(ImageView imageView, final String fdrId, String thumbPath, double thumbSize) {
        BitmapAsyncTask task = null;
        if(FdrOption.isUseMemCache()) {
            Bitmap bitmap = ThumbMemCache.getServerThumb(fdrId, thumbPath, thumbSize);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return task;
            }
        }

        if(existFdrThumbCache(fdrId, thumbSize)) {
            Bitmap bitmap = getFdrThumb(fdrId, thumbPath, thumbSize);
            imageView.setImageBitmap(bitmap);

            if(FdrOption.isUseMemCache()) {
                ThumbMemCache.putServerThumb(fdrId, thumbPath, thumbSize, bitmap);
            }
        }
        else {
            task = new BitmapAsyncTask(imageView) {
                @Override
                protected Bitmap doInBackgroundInternal(Object... params) {
                    // The params come in execute order: fdrId, thumbPath, then the size as a
                    // Double.
                    String fdrId = (String) params[0];
                    String thumbPath = (String) params[1];
                    double thumbSize = (Double) params[2];

                    Bitmap bitmap = getFdrThumb(fdrId,thumbPath, thumbSize);

                    if (FdrOption.isUseMemCache()) {
                        ThumbMemCache.putServerThumb(fdrId, thumbPath, thumbSize, bitmap);
                    }
                    return bitmap;
                }
            };

            task.execute(fdrId, thumbPath, thumbSize);
        }

        return task;
    }

    /**
     * The default image is cached as "default_<size>.png" in the contact directory. thumb is
     * assigned before the file is opened, so if the write fails the new thumb is still returned.
     */
    Bitmap getDefaultContactThumb(double pixelSize) {
        Bitmap thumb = null;

        try {

            File file = new File(this.contactLocalPath + "default" + "_" + pixelSize + ".png");

            if(file.exists()) {
                InputStream in = new FileInputStream(file);
                thumb = BitmapFactory.decodeStream(in);
                in.close();
            }
            else {
                thumb = getThumb(R.drawable.img_default, pixelSize);
                FileOutputStream fout = new FileOutputStream(file);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();
            }
        }
        catch(Exception e)    {

        }

        return thumb;
    }


    /**
     * The file name is lowercased but the prefix is compared as given, so only lowercase prefixes
     * can match.
     */
    private static class PrefixNameFilter implements FilenameFilter{
        String prefix = "";
        public PrefixNameFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().startsWith(this.prefix);
        }
    }

    /**
     * The trailing underscore in the prefix keeps contact 4 from matching "42_40.0.png". Being
     * static, it rebuilds the path from FdrManager.cacheRootDir, then also drops the memory entry.
     */
    public static void clearContactCache(long contactId) {
        String cacheRootDir = FdrManager.cacheRootDir;
        String contactLocalPath = cacheRootDir + "/contact/";

        File contactCacheDir = new File(contactLocalPath);
        if(contactCacheDir.exists() && contactCacheDir.isDirectory()) {
            File[] files = contactCacheDir.listFiles(new PrefixNameFilter(contactId + "_"));
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    FdrUtil.log("DELETE FILE : " + files[i].getAbsolutePath());
                    files[i].delete();
                }
            }
        }

        ThumbMemCache.removeContactThumb(contactId);
    }


    /**
     * Removes every size of this fdrId from disk by the "id_" prefix, then from the memory cache.
     */
    public static void clearFdrCache(String fdrId) {
        String cacheRootDir = FdrManager.cacheRootDir;
        String fdrLocalPath = cacheRootDir + "/fdr/";

        File fdrCacheDir = new File(fdrLocalPath);

        if(fdrCacheDir.exists() && fdrCacheDir.isDirectory()) {
            File[] files = fdrCacheDir.listFiles(new PrefixNameFilter(fdrId + "_"));
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    FdrUtil.log("fdr_s", "DELETE FILE : " + files[i].getAbsolutePath());
                    files[i].delete();
                }
            }
        }

        ThumbMemCache.removeServerThumb(fdrId);
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 5 dip at density 1.5 gives
     * 7.5+0.5, or 8.
     */
    public int convDip2Pixcel(double dip){
        int px ;
        px = (int)(context.getResources().getDisplayMetrics().density * dip + 0.5);
        return px;
    }
    /**
     * Subtracts 0.5 and then truncates: 8 px at density 1.5 gives 7.5/1.5, or 5.
     */
    public int convPixel2Dip(double pixels){
        int dip ;
        dip = (int)((pixels -0.5) / context.getResources().getDisplayMetrics().density);
        return dip;
    }

    // url을 통해서 bitmap 받아오기
    public static Bitmap fromURL(String src) {
        // Any connection or read error is logged as a warning and yields null. Data that cannot be
        // decoded also gives null from decodeStream.
        Bitmap bm = null;
        try {
            URL url = new URL(src);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            FdrUtil.logw("ImageHelper.fromURL : " + src + " " + e.toString());
        }
        return bm;
    }
    static public ImageGetter getImageGetter ()  {
        return new ImageGetter();
    }

    /**
     * A width of 0 means each drawable keeps its intrinsic size.
     */
    static public ImageGetter getImageGetter (int pixelWidth)  {
        return new ImageGetter(pixelWidth);
    }

    /**
     * Html.ImageGetter that loads a drawable named by source from the com.miritor package. It pads
     * the width with marginWidth, half on each side.
     */
    public static class ImageGetter implements Html.ImageGetter {
        /**
         * These values persist across calls. Once pixelWidth is set, either here or from the first
         * drawable's intrinsic width, later drawables are scaled to that width.
         */
        int pixelWidth = 0;
        int pixelHeight = 0;
        int marginWidth = 4;

        public ImageGetter() {
        }

        public ImageGetter(int pixelWidth){
            this.pixelWidth = pixelWidth;
        }

        @Override
        public Drawable getDrawable(String source) {
            int id;

            // Resolves source as a drawable resource name in the com.miritor package.
            id = FdrManager.getAppContext().getResources().getIdentifier(source, "drawable", "com.miritor");

            Drawable d = FdrManager.getAppContext().getResources().getDrawable(id);

            if(pixelWidth == 0) {
                pixelWidth = d.getIntrinsicWidth();
                pixelHeight = d.getIntrinsicHeight();
            }
            else {
                // Keeps the aspect ratio: width 60 with an intrinsic size of 30x20 gives a height
                // of 60*20/30, or 40.
                if(d.getIntrinsicWidth() != 0)
                    pixelHeight = pixelWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            }

            // The cast requires the resource to be a bitmap drawable.
            BitmapDrawable bd = (BitmapDrawable)d;
            Bitmap bitmap = bd.getBitmap();

            bitmap = Bitmap.createScaledBitmap(bitmap, pixelWidth, pixelHeight, true);

            Bitmap canvasBitmap = Bitmap.createBitmap(pixelWidth + marginWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            // With marginWidth 4, the image is drawn at x=2 on a canvas 4 px wider, which leaves 2
            // px on each side.
            canvas.drawBitmap(bitmap, marginWidth/2,0, new Paint(Color.BLACK));

            d = new BitmapDrawable(canvasBitmap);
            // The bounds must be set, or the HTML text layout gives the image no size.
            d.setBounds(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());


            return  d;
        }
    }

    /**
     * Pads to two digits: 7 becomes "emoticon07" and 12 becomes "emoticon12".
     */
    public static String getEmoticonFileName(int n) {
        String  emoticonName;

        if(n < 10)
            emoticonName = "emoticon" + "0" + n;
        else
            emoticonName = "emoticon" + n;

        return emoticonName;
    }
}
