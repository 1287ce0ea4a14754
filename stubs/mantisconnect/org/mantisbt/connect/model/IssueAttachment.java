/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect.model;

/** A file to upload with an issue: its path and its MIME type. */
public class IssueAttachment {
    private String filename;
    private String contentType;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
