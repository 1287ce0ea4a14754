/*
 * Packs a file or a whole directory tree into a zip archive and returns the archive file.
 * makeZipFile picks the output file and opens one ZipOutputStream. It passes that stream either to
 * writeDirToZip, which walks subdirectories recursively, or straight to writeFileToZip, which
 * copies one file into one entry. Every entry name is a prefix, then "/", then the file name, and
 * the top prefix is the source's own name. I/O problems are logged, not thrown.
 */
package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {

    /** Creates a zip file from the given resource and returns it*/
    public static File makeZipFile(String zipPath) {
        //generate the zip file
        File sourceFile = new TFile(zipPath);
        File zipFile;
        try {
            // createTempFile needs a prefix of at least three characters, so a source named "ab"
            // throws IllegalArgumentException and the archive instead goes next to the source as
            // "ab.zip".
            zipFile = File.createTempFile(sourceFile.getName(), ".zip");
        } catch (IOException | IllegalArgumentException ex) {
            zipFile = new TFile(zipPath + ".zip");
        }
        // Removes whatever is already at the chosen path, including the empty file createTempFile
        // just made; the output stream below creates it again.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        String sourceFileName = sourceFile.getName();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(zipFile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        // A single file "run.log" becomes the entry "run.log/run.log", because writeFileToZip
        // prepends the prefix to the name.
        if (sourceFile.isDirectory()) {
            writeDirToZip(zipOut, sourceFile, sourceFileName);
        } else {
            writeFileToZip(zipOut, sourceFile, sourceFileName);
        }
        try {
            // Closing writes the zip's central directory; the archive can't be read without it.
            zipOut.close();
        } catch (IOException ex) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
        }
        return zipFile;
    }

    /**
     * Adds every file under inDir, using dosName as the path prefix inside the zip, and recurses
     * into subdirectories with a longer prefix.
     */
    public static void writeDirToZip(ZipOutputStream zos, File inDir, String dosName) {
        // listFiles returns null when inDir is not a readable directory, so nothing is written for
        // it.
        File[] files = inDir.listFiles();
        if (files == null) {
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, "Unable to list directory \"" + dosName + "\"");
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // For source "data" and subfolder "sub", the prefix becomes "data/sub", so its
                // file b.txt is stored as "data/sub/b.txt".
                writeDirToZip(zos, new TFile(f), dosName + "/" + f.getName());
            } else {
                // Passes the current prefix unchanged; writeFileToZip adds the file name itself.
                writeFileToZip(zos, new TFile(f), dosName);
            }
        }
    }

    /** Writes a file to the specified ZipOutputStream using the specified
     * dos file name.  dosName is the name inside the zip. */
    public static void writeFileToZip(ZipOutputStream zos, File inFile, String dosName) {
        TFileInputStream fis = null;
        try {
            // Prefix "data" and file a.txt give the entry "data/a.txt".
            String fileName = dosName + "/" + inFile.getName();
            ZipEntry zipEntry = new ZipEntry(fileName);
            fis = new TFileInputStream(inFile);
            byte[] readBuffer = new byte[1024];
            int bytesIn = 0;
            // An entry must be opened before its bytes are written and closed after them; the loop
            // copies 1024 bytes at a time until read returns -1.
            zos.putNextEntry(zipEntry);
            while ((bytesIn = fis.read(readBuffer)) != -1) {
                zos.write(readBuffer, 0, bytesIn);
            }
            zos.closeEntry();
        } catch (IOException ex) {
            // An error midway leaves that entry incomplete in the stream; the caller goes on with
            // the next file.
            Logger.getLogger(Util.class.getName()).log(Level.SEVERE, "IO Error writing zip file \"" + dosName + "\"", ex);
        } finally {
            // The input stream is closed on both success and failure.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(Util.class.getName()).log(Level.SEVERE, "Error closing file stream.", ex);
                }
            }
        }
    }
}
