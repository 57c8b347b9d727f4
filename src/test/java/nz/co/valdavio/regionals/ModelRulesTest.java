/*
 * Tests the rules of the model classes inside a Robolectric application. They parse the
 * configuration file from AppHost's data directory into the static RegConfig.theConfig, parse
 * sections and stories, prune stored rows through RegDatabaseHelper, and round-trip a
 * RegAssignment through Java serialisation and JSON. All tests share the database behind context
 * and the static theConfig. The configuration test therefore checks that a failed parse leaves
 * defaults in place rather than the values from an earlier successful parse. The section and story
 * helpers build the smallest fixtures that the database calls accept.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.HttpClients;

/** The rules of the configuration, sections, stories, assignments and their storage. */
public class ModelRulesTest extends AppTest {

    /**
     * The Robolectric application; parsers and the database helper write under its dataDir, where
     * the tests then look for downloaded images.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the file afresh on every call, so a test can remove keys from its copy without
     * changing what later calls return.
     */
    JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(AppHost.DATA, AppHost.CONFIG).toPath())));
    }

    /**
     * A section whose title equals its id, which is enough for database calls that look rows up by
     * id.
     */
    static RegSection section(String id) {
        RegSection section = new RegSection();
        section.id = id;
        section.title = id;
        return section;
    }

    /**
     * Uses the id as both id and title with an empty body, and passes 0 as the last argument of
     * parseStoryJson.
     */
    static RegStory story(String id, RegSection section) throws Exception {
        return RegStory.parseStoryJson(new JSONObject(AppHost.story(id, id, "")), section, 0);
    }

    @Test
    public void configurationParsesKeysOnlyWithItsEnvironment() throws Exception {
        // A full parse returns true, fills theConfig and downloads the header image into
        // dataDir/configimages.
        assertTrue(RegConfig.parseConfigJson(context, HttpClients.createHttpClient("test", "1.0"), config()));
        assertEquals("UA-1-1", RegConfig.theConfig.ga);
        assertArrayEquals(new int[] { 31, 58, 95 }, RegConfig.theConfig.getColor());
        assertEquals("https://content.example/submission/", RegConfig.theConfig.fdpassignmentsubmission);
        assertTrue(new File(context.getApplicationInfo().dataDir, "configimages/header.png").exists());

        // Without "environment" the parse returns false and theConfig holds defaults: null ga, the
        // "regionals" publication and the colour 255, 255, 255. This shows the earlier parse's
        // values do not survive a failed one.
        JSONObject noEnvironment = config();
        noEnvironment.remove("environment");
        assertFalse(RegConfig.parseConfigJson(context, HttpClients.createHttpClient("test", "1.0"), noEnvironment));
        assertNull("keys are read only after a full parse", RegConfig.theConfig.ga);
        assertEquals("regionals", RegConfig.theConfig.ad_publication);
        assertArrayEquals(new int[] { 255, 255, 255 }, RegConfig.theConfig.getColor());
    }

    @Test
    public void sectionsAndStoriesParseTheirLinks() throws Exception {
        // The third configuration section, at index 2, is Photos; the same 2 is passed as its
        // position.
        JSONObject photos = config().getJSONArray("sections").getJSONObject(2);
        RegSection section = RegSection.parseSectionJson(context, HttpClients.createHttpClient("test", "1.0"), photos, 2);
        assertEquals("Photos", section.id);
        // A gallery section also counts as gallery-or-video, but not as video or contact.
        assertTrue(section.isGallery() && section.isGalleryOrVideo() && !section.isVideo() && !section.isContact());
        assertTrue(new File(context.getApplicationInfo().dataDir, "sectionimages/Photos.png").exists());
        // A successful parse also stores the section, so it can be read back by id.
        assertEquals("Photos", RegDatabaseHelper.retrieveSectionForId(context, "Photos").title);
        // One added link without an href makes the whole parse return null.
        photos.getJSONArray("links").put(new JSONObject("{\"rel\": \"img:other\"}"));
        assertNull("a link with no href fails the section", RegSection.parseSectionJson(context, HttpClients.createHttpClient("test", "1.0"), photos, 2));
        // A section given only a title also fails, and nothing is stored under that title.
        assertNull(RegSection.parseSectionJson(context, HttpClients.createHttpClient("test", "1.0"), new JSONObject("{\"title\": \"Broken\"}"), 6));
        assertNull("a section that fails is not stored", RegDatabaseHelper.retrieveSectionForId(context, "Broken"));

        // The two img.gallery hrefs are joined into detailLink with "<url>" between them, giving
        // an imageCount of 2. imageName is the last path segment of the img.main href, "main.jpg".
        RegStory gallery = RegStory.parseStoryJson(new JSONObject(AppHost.story("g", "Show", "", AppHost.link("img.main", "http://x.example/p/main.jpg"),
                AppHost.link("img.gallery", "a"), AppHost.link("img.gallery", "b"))), section, 0);
        assertEquals("a<url>b", gallery.detailLink);
        assertEquals(2, gallery.imageCount);
        assertEquals("main.jpg", gallery.imageName);
        // An alternate link takes the place of the joined gallery hrefs as detailLink.
        RegStory replaced = RegStory.parseStoryJson(new JSONObject(AppHost.story("g", "Show", "", AppHost.link("img.gallery", "a"),
                AppHost.link("alternate", "http://x.example/page"))), section, 0);
        assertEquals("http://x.example/page", replaced.detailLink);
        // Story JSON without "content" parses to null.
        JSONObject noContent = new JSONObject(AppHost.story("s", "Story", ""));
        noContent.remove("content");
        assertNull(RegStory.parseStoryJson(noContent, section, 0));
    }

    @Test
    public void pruningKeepsListedRowsAndOtherSections() throws Exception {
        // News holds n1 and n2, and Sport holds p1.
        RegSection news = section("News");
        RegSection sport = section("Sport");
        RegDatabaseHelper.addSectionToDatabase(context, news);
        RegDatabaseHelper.addSectionToDatabase(context, sport);
        ArrayList<RegStory> stories = new ArrayList<RegStory>(List.of(story("n1", news), story("n2", news), story("p1", sport)));
        RegDatabaseHelper.addStoriesToDatabase(context, stories);

        // Pruning News against the list [n2] deletes only n1, and Sport's p1 stays, because story
        // pruning is limited to the given section.
        RegDatabaseHelper.removeStoriesNotInListForSection(context, new ArrayList<RegStory>(List.of(stories.get(1))), news);
        assertEquals("n2", RegDatabaseHelper.retrieveAllStoriesForSection(context, news).get(0).id);
        assertEquals(1, RegDatabaseHelper.retrieveAllStoriesForSection(context, news).size());
        assertEquals(1, RegDatabaseHelper.retrieveAllStoriesForSection(context, sport).size());

        // Sections missing from the list are removed; an empty list removes every section.
        RegDatabaseHelper.removeSectionsNotInList(context, new ArrayList<RegSection>(List.of(sport)));
        assertEquals(1, RegDatabaseHelper.retrieveAllSections(context).size());
        assertNull(RegDatabaseHelper.retrieveSectionForId(context, "News"));
        RegDatabaseHelper.removeSectionsNotInList(context, new ArrayList<RegSection>());
        assertEquals(0, RegDatabaseHelper.retrieveAllSections(context).size());
    }

    @Test
    public void assignmentSerialisesWithItsImagesAndBecomesJson() throws Exception {
        // The empty authorName and null lat are set to show that the round trip swaps them: the
        // empty string reads back as null, and null reads back as "".
        RegAssignment assignment = new RegAssignment();
        assignment.assignmentId = "a1";
        assignment.authorName = "";
        assignment.lat = null;
        // One 4 by 3 bitmap comes back with width 4. The check on bitmap0 under dataDir shows that
        // no such file remains once the object has been read.
        assignment.scaledImages = new ArrayList<Bitmap>(List.of(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        assignment.largeUnscaledImagePaths = new ArrayList<String>(List.of("/images/large"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(assignment);
        }
        RegAssignment copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (RegAssignment) in.readObject();
        }
        assertEquals("a1", copy.assignmentId);
        assertNull("an empty name reads back as none", copy.authorName);
        assertEquals("", copy.lat);
        assertEquals(1, copy.scaledImages.size());
        assertEquals(4, copy.scaledImages.get(0).getWidth());
        assertFalse("a bitmap file is read once", new File(context.getApplicationInfo().dataDir, "bitmap0").exists());
        assertEquals(List.of("/images/large"), copy.largeUnscaledImagePaths);

        // getJsonRepresentation takes the uploaded media URLs as "media". The original assignment,
        // with its empty authorName, gives an authorEmail of "" and has no "publish" key.
        JSONObject json = new JSONObject(assignment.getJsonRepresentation(new ArrayList<String>(List.of("http://x.example/1.jpg"))));
        assertEquals("", json.getString("authorEmail"));
        assertFalse("no publish choice, no publish key", json.has("publish"));
        assertEquals("http://x.example/1.jpg", json.getJSONArray("media").getString(0));
        // fromJson takes assignmentId from the "id" key.
        assertEquals("a2", RegAssignment.fromJson(new JSONObject("{\"id\": \"a2\", \"title\": \"T\"}")).assignmentId);
    }
}
