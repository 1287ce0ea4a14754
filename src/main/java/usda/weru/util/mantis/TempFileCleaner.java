package usda.weru.util.mantis;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deletes the attachment temp files after sending or a cancel. A failed delete is retried once after 10
 * seconds; if that also fails, the file is scheduled for deletion on JVM exit.
 */
class TempFileCleaner extends Thread {
    final List<File> files;
    final WepsMantis mantis;
    TempFileCleaner(WepsMantis m, List<File> files) {
        mantis = m;
        this.files = files;
    }
    @Override
    public void run() {
        for (File f : files) {
            if (!f.delete()) {
                System.out.println("deleting");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) { }
                if (!f.delete()) {
                    //delete on exit
                    Logger.getLogger(WepsMantis.class.getName()).log(Level.WARNING,
                            "Unable to delete temporary file: \"" + f.getAbsolutePath() + "\".  Will attempt"
                            + " to delete on exit.");
                    f.deleteOnExit();
                }
            }
        }
    }
}
