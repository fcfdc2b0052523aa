/*
 * Static helpers for loading, saving and freeing bitmaps. getBitmap turns a Uri into a file path
 * through getRealFilePath and decodes that file. getDeviceCover and saveDeviceCover read and write
 * cover images as files, and saveDeviceCover writes under FileController's filePath. The three
 * ReleaseImgResource overloads recycle a layout's bitmap background.
 */
package www.glinkwin.com.glink.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static Bitmap getBitmap(Context context, Uri uri) {
        String path = getRealFilePath(context,uri);
        Log.e("name", ":"+path);
        return BitmapFactory.decodeFile(path);
    }
    /**
     * Recycles the background bitmap to free its pixels, so the layout must not be drawn with that
     * background again. A null layout, or a background that is not a bitmap or is already
     * recycled, is left alone.
     */
    public static void ReleaseImgResource(LinearLayout lLayout) {
        if(null==lLayout){
            return;
        }
        Drawable d = lLayout.getBackground();
        if(d instanceof BitmapDrawable){
            Bitmap bitmap= ((BitmapDrawable) d).getBitmap();
            if(null!= bitmap&&!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    /**
     * Same as the LinearLayout overload, for a FrameLayout.
     */
    public static void ReleaseImgResource(FrameLayout lLayout) {
        if(null==lLayout){
            return;
        }
    Drawable d = lLayout.getBackground();
    if(d instanceof BitmapDrawable){
        Bitmap bitmap= ((BitmapDrawable) d).getBitmap();
        if(null!= bitmap&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }
}
    /**
     * Same as the LinearLayout overload, for a RelativeLayout.
     */
    public static void ReleaseImgResource(RelativeLayout lLayout) {
        if(null==lLayout){
            return;
        }
        Drawable d = lLayout.getBackground();
        if(d instanceof BitmapDrawable){
        Bitmap bitmap= ((BitmapDrawable) d).getBitmap();
            if(null!= bitmap&&!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    public static Bitmap getDeviceCover(String path) {
        File file = new File(path);
        // A missing file gives null without trying to decode. A file that exists but cannot be
        // decoded also gives null, from decodeFile.
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
    public static void saveDeviceCover(String filename,Bitmap bitmap) {
        // filename is appended to filePath with no separator, so filePath must already end with
        // one.
        File file = new File(FileController.getInstance().filePath+filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened, nothing is written and the error is only printed.
            return;
        }
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static String getRealFilePath( final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        // A Uri with no scheme or with the file scheme is treated as a plain path.
        if ( scheme == null ) data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            // Content Uris are resolved by querying the media DATA column. If there is no cursor,
            // no row or no such column, the result stays null, as it does for any other scheme.
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }
}
