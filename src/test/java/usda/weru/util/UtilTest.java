/*
 * Checks Util.makeZipFile by listing the entries of the zips it makes: a folder's tree goes under
 * the folder's own name, a single file goes under an entry named file/file, and a two-letter
 * folder name still zips. The sorted entries helper is shared with WepsMantisTest, which lists
 * uploaded zips the same way.
 */
package usda.weru.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The entry names, sorted. */
    public static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorting makes the comparison independent of the order in which makeZipFile wrote the
        // entries.
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipsAFolderTreeAndASingleFile() throws Exception {
        // newFolder with two names creates runs/a and returns the inner a folder. So b.txt lies
        // two levels below runs, and c.txt, written through getParentFile, lies one level below
        // it.
        File runs = tmp.newFolder("runs", "a");
        Files.writeString(new File(runs, "b.txt").toPath(), "deep");
        Files.writeString(new File(runs.getParentFile(), "c.txt").toPath(), "top");
        File dat = tmp.newFile("x.dat");
        Files.write(dat.toPath(), new byte[] {1, 2, 3});

        File folderZip = Util.makeZipFile(runs.getParent());
        File fileZip = Util.makeZipFile(dat.getPath());
        try {
            assertEquals(List.of("runs/a/b.txt", "runs/c.txt"), entries(folderZip));
            assertEquals(List.of("x.dat/x.dat"), entries(fileZip));
            try (ZipFile zf = new ZipFile(fileZip)) {
                assertArrayEquals(new byte[] {1, 2, 3}, zf.getInputStream(zf.getEntry("x.dat/x.dat")).readAllBytes());
            }
        } finally {
            folderZip.delete();
            fileZip.delete();
        }

        // A name too short for a temp file prefix is zipped next to the source.
        Files.writeString(tmp.newFolder("db").toPath().resolve("d.txt"), "d");
        // This zip is not deleted by hand: lying next to its source, it is inside the rule's
        // folder, which is removed after the test.
        assertEquals(List.of("db/d.txt"), entries(Util.makeZipFile(new File(tmp.getRoot(), "db").getPath())));
    }
}
