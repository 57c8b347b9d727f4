/*
 * Builds the folder paths under the app directory where config, section and story images are kept,
 * and moves bitmaps between those files and memory. The path getters only join strings and create
 * no folders, so a caller pairs a path from a getter with a separate save or load.
 */
package nz.co.valdavio.regionals.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

/**
 * Where the config, section and story images live under the app dir, and their reading and
 * writing.
 */
public class RegHelper {

    /**
     * The result ends in a slash, so a caller appends just the file name.
     */
    public static String getConfigImagePath(Context context) {
        return SmudgeAndroidHelper.getAppdir(context) + "configimages/";
    }

    public static String getSectionImagePath(Context context) {
        return SmudgeAndroidHelper.getAppdir(context) + "sectionimages/";
    }

    /**
     * The file in which the app-wide bitmap cache keeps the story's image.
     */
    public static String getStoryImagePath(Context context, RegSection section, RegStory story) {
        // Only the story's imageName picks the file; the section argument takes no part in the
        // path.
        return SmudgeAndroidHelper.getAppdir(context) + "appcache/" + story.imageName;
    }

    public static void saveBitmapToFile(String path, Bitmap bitmap) {
        try {
            FileOutputStream stream = new FileOutputStream(path);
            try {
                // PNG is lossless, so the encoder does not use the quality of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } finally {
                // Closing in finally releases the file even when compress throws.
                stream.close();
            }
        } catch (IOException e) {
            // A failure to open, write or close is printed and not passed on, so the method
            // returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no such file or it holds no image.
     */
    public static Bitmap loadBitmapFromFile(String path) {
        // Checking isFile first gives null for a missing path or a folder without calling the
        // decoder.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
