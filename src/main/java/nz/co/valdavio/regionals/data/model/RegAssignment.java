/*
 * Holds one reader-submitted assignment and moves it between three forms: a feed entry (fromJson),
 * the JSON body sent on submission (getJsonRepresentation), and Java serialization for saving.
 * writeObject and readObject use their own stream layout, and the two must stay in step field for
 * field. Scaled bitmaps are not put in the stream; each is written as a PNG side file under
 * RegApplication.APP_DIR, named by its list position. readObject decodes those files again and
 * then deletes them.
 */
package nz.co.valdavio.regionals.data.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.util.Strings;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegAssignment implements Serializable {

    private static final long serialVersionUID = -8630415236285487483L;
    public String assignmentId;
    public String authorName;
    public String authorEmail;
    public String authorPhone;
    public String title;
    public String userStory;
    public String summary;
    public String lat;
    public String lon;
    public String publishDetails;
    public ArrayList<Bitmap> scaledImages;
    public ArrayList<String> largeUnscaledImagePaths;

    public RegAssignment() {
    }

    /**
     * Only title, id and the nested content "$t" text are taken from the feed entry. optString
     * gives "" for a missing key, so these fields are never null here, while the author and
     * location fields stay null.
     */
    public static RegAssignment fromJson(JSONObject json) {
        RegAssignment assignment = new RegAssignment();
        assignment.title = json.optString("title");
        assignment.assignmentId = json.optString("id");
        JSONObject content = json.optJSONObject("content");
        if (content != null) {
            assignment.summary = content.optString("$t");
        }
        return assignment;
    }

    /**
     * Reads the side file "bitmap" + pos that serializeBitmap wrote for the same position, then
     * deletes it, so each saved stream can restore its images only once. A missing or undecodable
     * file yields a null entry instead of an exception.
     */
    private Bitmap deserializeBitmap(int pos) {
        Bitmap b = null;
        String fileName = "bitmap" + pos;
        String path = RegApplication.APP_DIR + fileName;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            b = BitmapFactory.decodeFile(path, options);
            File f = new File(RegApplication.APP_DIR, fileName);
            f.delete();
        } catch (Exception e) {
            b = null;
        }
        return b;
    }

    /**
     * Reads the whole file at the given path into memory. Any failure, such as a missing file, is
     * swallowed and returns null, so callers must check for null.
     */
    public byte[] deserializeLargeBitmap(String assignmentPath) {
        byte[] b = null;
        try {
            File f = new File(assignmentPath);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            FileInputStream input = new FileInputStream(f);
            try {
                IOUtils.copyLarge(input, output);
            } finally {
                input.close();
            }
            b = output.toByteArray();
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Missing string fields are sent as "" so the server always receives every key. publishDetails
     * is put as is, and org.json drops the key when that value is null. Note that the title goes
     * out under "currentAssignmentName". A JSONException is only printed, so the result may be a
     * partly filled object.
     */
    public String getJsonRepresentation(ArrayList<String> imageUrls) {
        JSONObject json = new JSONObject();
        try {
            json.put("assignmentId", Strings.nullToEmpty(assignmentId));
            json.put("currentAssignmentName", Strings.nullToEmpty(title));
            json.put("authorName", Strings.nullToEmpty(authorName));
            json.put("authorEmail", Strings.nullToEmpty(authorEmail));
            json.put("authorPhone", Strings.nullToEmpty(authorPhone));
            json.put("userStory", Strings.nullToEmpty(userStory));
            json.put("lat", Strings.nullToEmpty(lat));
            json.put("lon", Strings.nullToEmpty(lon));
            json.put("publish", publishDetails);
            JSONArray imagesJson = new JSONArray();
            for (String s : imageUrls) {
                imagesJson.put(s);
            }
            json.put("media", imagesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Must read in exactly the order writeObject writes: ten UTF strings, a bitmap count, then a
     * path count followed by that many path strings. The first seven strings turn "" back into
     * null, while lat, lon and publishDetails stay "". For example, a null authorName is written
     * as "" and restored as null, but a null lat comes back as "".
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
        assignmentId = Strings.emptyToNull(aInputStream.readUTF());
        authorName = Strings.emptyToNull(aInputStream.readUTF());
        authorEmail = Strings.emptyToNull(aInputStream.readUTF());
        authorPhone = Strings.emptyToNull(aInputStream.readUTF());
        summary = Strings.emptyToNull(aInputStream.readUTF());
        title = Strings.emptyToNull(aInputStream.readUTF());
        userStory = Strings.emptyToNull(aInputStream.readUTF());
        lat = Strings.nullToEmpty(aInputStream.readUTF());
        lon = Strings.nullToEmpty(aInputStream.readUTF());
        publishDetails = Strings.nullToEmpty(aInputStream.readUTF());
        // The stream holds only the count; the images themselves come from the side files for
        // positions 0 to count-1.
        int bitmapCount = aInputStream.readInt();
        scaledImages = new ArrayList<Bitmap>();
        for (int i = 0; i < bitmapCount; i++) {
            Bitmap b = deserializeBitmap(i);
            scaledImages.add(b);
        }
        bitmapCount = aInputStream.readInt();
        largeUnscaledImagePaths = new ArrayList<String>();
        for (int i = 0; i < bitmapCount; i++) {
            String s = aInputStream.readUTF();
            largeUnscaledImagePaths.add(s);
        }
    }

    /**
     * The file name depends only on pos, so the side files of one assignment are replaced when
     * another assignment is written. Each saved stream must be read back before the next one is
     * written. PNG is lossless, so the quality argument of 100 has no effect. Returns false if
     * opening or compressing fails; an error on close is only printed.
     */
    private boolean serializeBitmap(Bitmap b, int pos) {
        if (b == null) {
            throw new NullPointerException();
        }
        String fileName = "bitmap" + pos;
        File f = new File(RegApplication.APP_DIR, fileName);
        FileOutputStream fo = null;
        boolean ok = true;
        try {
            fo = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        } catch (Exception e) {
            ok = false;
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * The layout written here is the contract readObject depends on. A null list is written as a
     * count of 0 and reads back as an empty list, not null.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.writeUTF(Strings.nullToEmpty(assignmentId));
        aOutputStream.writeUTF(Strings.nullToEmpty(authorName));
        aOutputStream.writeUTF(Strings.nullToEmpty(authorEmail));
        aOutputStream.writeUTF(Strings.nullToEmpty(authorPhone));
        aOutputStream.writeUTF(Strings.nullToEmpty(summary));
        aOutputStream.writeUTF(Strings.nullToEmpty(title));
        aOutputStream.writeUTF(Strings.nullToEmpty(userStory));
        aOutputStream.writeUTF(Strings.nullToEmpty(lat));
        aOutputStream.writeUTF(Strings.nullToEmpty(lon));
        aOutputStream.writeUTF(Strings.nullToEmpty(publishDetails));

        if (scaledImages == null) {
            aOutputStream.writeInt(0);
        } else {
            aOutputStream.writeInt(scaledImages.size());
        }
        int pos = 0;
        if (scaledImages != null) {
            // Each bitmap goes to its own file at its index, so index i in the stream matches file
            // "bitmap" + i when it is read back.
            for (Bitmap b : scaledImages) {
                serializeBitmap(b, pos);
                pos++;
            }
        }
        if (largeUnscaledImagePaths == null) {
            aOutputStream.writeInt(0);
        } else {
            aOutputStream.writeInt(largeUnscaledImagePaths.size());
        }
        pos = 0;
        if (largeUnscaledImagePaths != null) {
            for (String s : largeUnscaledImagePaths) {
                aOutputStream.writeUTF(s);
                pos++;
            }
        }
    }

}
