/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect;

import java.io.File;
import java.net.URLConnection;

public class Utilities {

    /** The MIME type known for the file's name, or "application/octet-stream". */
    public static String getMimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }
}
