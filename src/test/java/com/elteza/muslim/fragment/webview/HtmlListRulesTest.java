/*
 * Tests three behaviours of the adhkar book: how HtmlListFragment splits a line, how Fav stores
 * favourites, and how Utils.unpackZip unpacks a book archive. A line may open with a
 * "#key=value;...#" header. getContent returns the text after the closing "#", and getProperties
 * parses the pairs. The Fav test adds and removes favourites, saves them to one file in a
 * TemporaryFolder and reloads them through loadFav. The zip helper builds archives in memory so
 * unpackZip's order and path rules can be checked against a real folder. The tests run under
 * Robolectric so the Android classes involved can be built on the JVM.
 */
package com.elteza.muslim.fragment.webview;

import com.elteza.muslim.others.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the adhkar book rests on: its line format, the favourites file and the unpacking. */
@RunWith(RobolectricTestRunner.class)
public class HtmlListRulesTest {

    /**
     * Each test gets a fresh directory, deleted afterwards, so saved favourites and unpacked books
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each method, so each test gets its own fragment. The
     * fragment is only called on plain strings and is never attached.
     */
    private final HtmlListFragment f = new HtmlListFragment();

    @Test
    public void contentIsTheTextAfterTheMetadata() {
        // Only the first two "#" marks delimit the header, so the later "#" stays in the content.
        assertEquals("Hi # you", f.getContent("#link=a.txt#Hi # you"));
        // A header with nothing after it gives empty content, not null.
        assertEquals("", f.getContent("#click=y;fav=n#"));
        // With no leading header, the whole line, markup included, is content.
        assertEquals("<b>plain</b> line", f.getContent("<b>plain</b> line"));
        // a "#" with no closing one is no metadata
        assertEquals("#3 times", f.getContent("#3 times"));
    }

    @Test
    public void propertiesComeFromTheMetadataOnly() {
        // Pairs are split on ";" and then on "=", which gives three keys here.
        Properties p = f.getProperties("#click=n;divider=y;fav=y#");
        assertEquals("n", p.getProperty("click"));
        assertEquals("y", p.getProperty("divider"));
        assertEquals("y", p.getProperty("fav"));
        p = f.getProperties("#link=morning.txt#<b>In the morning</b>");
        assertEquals("morning.txt", p.getProperty("link"));
        // A size of 1 shows that the text after the header adds no properties.
        assertEquals(1, p.size());
        // With no header the result is null rather than an empty set, so code reading keys must
        // check for null first.
        assertNull(f.getProperties("<b>plain</b> line"));
        assertNull(f.getProperties("#3 times"));
    }

    @Test
    public void favouritesAreSavedAndLoadedPerFile() throws Exception {
        // "book" does not exist yet, and loadFav must still give a usable, empty Fav.
        File file = new File(tmp.getRoot(), "book");
        Fav fav = Fav.loadFav(file);
        assertFalse(fav.contains("a.txt", 0));
        // A file name with no favourites gives null, not an empty set.
        assertNull(fav.getFavList("a.txt"));
        fav.add("a.txt", 0);
        fav.add("a.txt", 2);
        fav.add("b.txt", 1);
        fav.remove("a.txt", 0);
        assertTrue(fav.save(file));

        Fav loaded = Fav.loadFav(file);
        // Comparing the whole set shows that the removal of 0 persisted and that b.txt's entry
        // stayed under b.txt.
        assertEquals(new HashSet<Integer>(Arrays.asList(2)), loaded.getFavList("a.txt"));
        assertTrue(loaded.contains("b.txt", 1));
        assertFalse(loaded.contains("b.txt", 2));
        // a file that holds no saved favourites gives none
        Files.write(file.toPath(), "not a map".getBytes());
        // Unreadable content still gives a Fav with no entries instead of an exception.
        assertNull(Fav.loadFav(file).getFavList("a.txt"));
    }

    /**
     * The entries keep the given order. Names ending in "/" become empty folder entries, and every
     * other entry gets a one-line header and one text line.
     */
    private static ByteArrayInputStream zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory; without it the bytes would not
        // read back as a complete archive.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                if (!n.endsWith("/"))
                    z.write("#click=n#\nline".getBytes());
                z.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void unpackNeedsTheFolderEntryFirstAndStaysInsideTheTarget() throws Exception {
        File books = tmp.newFolder("books");
        // The folder entry "B/" comes before its file, which is the order unpackZip accepts.
        assertTrue(Utils.unpackZip(books.getPath(), zip("B/", "B/index.txt")));
        assertEquals("#click=n#\nline", new String(Files.readAllBytes(new File(books, "B/index.txt").toPath())));

        // The same file without a preceding folder entry makes unpackZip return false and create
        // no folder.
        assertFalse(Utils.unpackZip(books.getPath(), zip("C/index.txt")));
        assertFalse(new File(books, "C").exists());

        assertFalse(Utils.unpackZip(books.getPath(), zip("../evil.txt")));
        // evil.txt would land in the parent of books; its absence shows nothing was written
        // outside the target.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
