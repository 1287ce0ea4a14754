/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.mantisbt.connect.MCException;
import org.mantisbt.connect.axis.MCSession;
import org.mantisbt.connect.model.IIssue;
import org.mantisbt.connect.model.IssueAttachment;

/** Files an issue, then uploads each of its attachments. */
public class DefaultSubmitter {

    /** The flag changes nothing in this replacement, which shows no user interface. */
    public DefaultSubmitter(boolean flag) {
    }

    public void submitIssue(MCSession session, IIssue issue) throws MCException {
        long id = session.addIssue(issue);
        for (IssueAttachment attachment : issue.getAttachments()) {
            File file = new File(attachment.getFilename());
            try {
                session.addIssueAttachment(id, file.getName(), attachment.getContentType(),
                        Files.readAllBytes(file.toPath()));
            } catch (IOException ex) {
                throw new MCException(ex);
            }
        }
    }
}
