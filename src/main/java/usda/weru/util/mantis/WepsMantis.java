/*
 * Files a bug report as an issue on a Mantis server through the MantisConnect client. The caller
 * builds it with the frame, calls setMantisData, then calls sendMessage off the event thread.
 * sendMessage decodes the stored credentials, opens an MCSession and looks up the project.
 * createAndSubmitIssue then fills the issue, builds attachments, adds custom fields and submits.
 * Status text goes through setStatus, and attachment temp files are handed to TempFileCleaner
 * after submission or on interruption.
 */
package usda.weru.util.mantis;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.mantisbt.connect.MCException;
import org.mantisbt.connect.Utilities;
import org.mantisbt.connect.axis.MCSession;
import org.mantisbt.connect.model.CustomFieldValue;
import org.mantisbt.connect.model.IIssue;
import org.mantisbt.connect.model.IssueAttachment;
import org.mantisbt.connect.model.MCAttribute;
import org.mantisbt.connect.ui.DefaultSubmitter;

import usda.weru.util.Util;

/** This class sends a bug report to the mantis web service. */
public class WepsMantis {
    private JProgressBar progressBar;
    private JButton cancelButton;
    private String mantisUrl;
    private JFrame frame;
    /**
     * Repeating key that decodeWithKey XORs over the hex-decoded credential bytes.
     */
    private final String xorKey = "4raf9AxU3A5fGG";
    /**
     * The password hex is split over four fields; getPassword joins them in the order head, mid,
     * tail, suffix before decoding.
     */
    private final String passwordHead = "61C78B549357D927813D01DF159D9";
    private final String passwordMid = "C27091643772201632965377425594A3B0E";
    private final String passwordTail = "5A6F648443E0EF741743F11638ACEA9";
    private final String passwordSuffix = "702106B316E83E5C0D67FBE137E78E7";
    /**
     * The username hex is split in two; getUsername joins head then tail.
     */
    private final String userHead = "5A131303";
    private final String userTail = "5A2E0B30";
    /**
     * Stays null until setMantisData; sendMessage and createAndSubmitIssue read it, so
     * setMantisData must come first.
     */
    private WepsMantisData mantisData = null;

    /**
     * Reads the progress bar and cancel button from fields declared on the frame's superclass by
     * reflection. Any failure is swallowed, which leaves the progress bar, the cancel button or
     * both null.
     */
    public WepsMantis(JFrame frame, String url) {
        this.frame = frame;
        this.mantisUrl = url;
        Field f = null;
        try {
            // Reset first so a partial failure is clear: if progressBar is found but JB_cancel is
            // not, the status still shows and only the button toggling is skipped.
            progressBar = null;
            cancelButton = null;
            f = frame.getClass().getSuperclass().getDeclaredField("progressBar");
            progressBar = (JProgressBar)f.get(frame);
            f = frame.getClass().getSuperclass().getDeclaredField("JB_cancel");
            cancelButton = (JButton)f.get(frame);
        } catch (Exception ex) {
            //ignore exception, just can't update progress bar.
        }
    }

    /**
     * Fills defaults in place on the passed object: a null or whitespace-only category becomes
     * "default", description "no description", project "triage". attachFiles is not defaulted and
     * must be non-null for createAndSubmitIssue.
     */
    public void setMantisData(WepsMantisData data) {
        mantisData = data;
        if (mantisData.category == null || mantisData.category.trim().length() <= 0) {
            mantisData.category = "default";
        }
        if (mantisData.description == null || mantisData.description.trim().length() <= 0) {
            mantisData.description = "no description";
        }
        if (mantisData.project == null || mantisData.project.trim().length() <= 0) {
            mantisData.project = "triage";
        }
    }

    private String getXorKey() {
        return xorKey;
    }

    /**
     * Sends the mantis web service a message.
     * NOTE: this should be called on a non-UI thread because it takes
     * a while.
     */
    public boolean sendMessage() {
        try {
            setStatus("Connecting...");
            Thread.yield();
            // Credentials are decoded only here, at call time, and handed straight to the session.
            MCSession session = new MCSession(
                    new URL(mantisUrl),
                    decodeWithKey(getUsername(), getXorKey()),
                    decodeWithKey(getPassword(), getXorKey()));
            long pid = session.getProject(mantisData.project).getId();
            return createAndSubmitIssue(session, pid, mantisData.category);
        } catch (MalformedURLException murle) {
            JOptionPane.showMessageDialog(frame,
                    "Mantis URL is malformed:\n" + (mantisUrl != null ? mantisUrl : "NULL") + "\nCheck your mantis settings.",
                    "Malformed URL Error", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(WepsMantis.class.getName()).log(Level.WARNING, "malformed url" + mantisUrl, murle);
        } catch (MCException ex) {
            JOptionPane.showMessageDialog(frame,
                    "Unable to connect to the mantis web service.\nCheck your internet and mantis settings and try again.",
                    "Mantis Connection Error", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(WepsMantis.class.getName()).log(Level.WARNING, null, ex);
        }
        // Reached after any shown error; success returns from createAndSubmitIssue above.
        return false;
    }

    private String getPassword() {
        return passwordHead + passwordMid + passwordTail + passwordSuffix;
    }

    /**
     * Returns true only when submitIssue completes. It returns false if the issue can't be
     * created, the thread is interrupted or submission fails.
     */
    private boolean createAndSubmitIssue(MCSession session, long pid, String category) {
        IIssue issue = null;
        try {
            issue = session.newIssue(pid);
        } catch (MCException ex) {
            Logger.getLogger(WepsMantis.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (issue == null) {
            Logger.getLogger(WepsMantis.class.getName()).log(Level.SEVERE, "Unable to create Mantis issue.");
            return false;
        }
        issue.setCategory(category);
        // The summary comes from subject; the data's summary field is not read here.
        issue.setSummary(mantisData.subject);
        issue.setDescription(mantisData.description);
        issue.setAdditionalInformation(mantisData.javaVer);
        issue.setOs(mantisData.os);
        issue.setOsBuild(mantisData.osVer);
        issue.setPlatform(mantisData.platform);
        issue.setVersion(mantisData.version);
        issue.setBuild(mantisData.buildNum);
        //add all the attachments
        setStatus("Preparing attachments...");
        Thread.yield();
        List<File> tempFiles = new ArrayList<File>();
        // The array is sized to the attachment list, and the loop fills one slot per list entry.
        IssueAttachment[] issueAttachments = new IssueAttachment[mantisData.attachFiles.getSize()];
        for (int i = 0; i < mantisData.attachFiles.getSize(); i++) {
            // Thread.interrupted also clears the flag; a cancel here deletes only the temp files
            // made so far.
            if (Thread.interrupted()) {
                new TempFileCleaner(this, tempFiles).start();
                return false;
            }
            IssueAttachment attachment = new IssueAttachment();
            String sourceFileName = (String) mantisData.attachFiles.getElementAt(i);
            File sourceFile;
            // Extensions are matched case-insensitively, so "Run.LOG" is attached as is.
            if (sourceFileName.toLowerCase().endsWith(".log")) {
                //attach only the log file
                sourceFile = new File(sourceFileName);
            } else if (sourceFileName.toLowerCase().endsWith(".zip")) {
                //attach only the zip file
                sourceFile = new File(sourceFileName);
            } else if (sourceFileName.toLowerCase().endsWith(".txt")) {
                //attach only the text file
                sourceFile = new File(sourceFileName);
                // Unlike .log and .zip paths, a .txt path is added to the delete list, so
                // TempFileCleaner removes that file after the send.
                tempFiles.add(sourceFile);
            } else {
                // Any other path, including a directory, is zipped into a temp archive, which is
                // always deleted afterwards.
                sourceFile = Util.makeZipFile(sourceFileName);
                tempFiles.add(sourceFile);
            }
            try {
                // If the canonical path can't be resolved, the filename stays unset but the
                // attachment is still added.
                attachment.setFilename(sourceFile.getCanonicalPath());
            } catch (IOException ex) {
                Logger.getLogger(WepsMantis.class.getName()).log(Level.SEVERE, null, ex);
            }
            String mimeType = Utilities.getMimeType(sourceFile);
            attachment.setContentType(mimeType);
            issueAttachments[i] = attachment;
        }
        issue.setAttachments(issueAttachments);
        //add the remaining information
        setStatus("Preparing message...");
        Thread.yield();
        // The three fields are passed by numeric ID and name as written: name is 3, email is 1 and
        // Notification is 2.
        CustomFieldValue[] customFields = new CustomFieldValue[3];

        // creates the user's name, e-mail and notification custom fields
        MCAttribute nameAttribute = new MCAttribute(3L, "name");
        CustomFieldValue nameField = new CustomFieldValue(nameAttribute, this.mantisData.user);

        MCAttribute emailAttribute = new MCAttribute(1L, "email");
        CustomFieldValue emailField = new CustomFieldValue(emailAttribute, this.mantisData.usrEmail);

        MCAttribute notifyAttribute = new MCAttribute(2L, "Notification");
        // notify true sends "Released"; false sends "0".
        String notify = (mantisData.notify ? "Released" : "0");
        CustomFieldValue notifyField = new CustomFieldValue(notifyAttribute, notify);

        customFields[0] = nameField;
        customFields[1] = emailField;
        customFields[2] = notifyField;
        issue.setCustomFields(customFields);
        // Last cancel check; once sending starts, the thread is not checked again.
        if (Thread.interrupted()) {
            new TempFileCleaner(this, tempFiles).start();
            return false;
        }
        //submit the issue
        DefaultSubmitter submitter = new DefaultSubmitter(false);
        try {
            setStatus("Sending...");
            // The button is disabled only while submitIssue runs; finally re-enables it.
            if (cancelButton != null) {
                cancelButton.setEnabled(false);
            }
            Thread.yield();
            submitter.submitIssue(session, issue);
            issue = null;
            for (int i = 0; i < issueAttachments.length; i++) {
                //also set the object references to all the files to null.
                //just in case the gc can't handle releasing the files
                issueAttachments[i] = null;
            }
            return true;
        } catch (MCException ex) {
            // A server message mentioning "memory" is treated as an oversized upload and gets its
            // own dialog.
            if (ex.getMessage().contains("memory")) {
                JOptionPane.showMessageDialog(frame,
                        "File upload size too large.  Submit ticket manually at:\n" + mantisUrl,
                        "Mantis Connection Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(frame,
                        "Unable to connect to the mantis web service.\nCheck your internet and mantis settings and try again.",
                        "Mantis Connection Error", JOptionPane.ERROR_MESSAGE);
            }
            Logger.getLogger(WepsMantis.class.getName()).log(Level.SEVERE, "Error submitting mantis message.", ex);
        } finally {
            // Runs on success and failure alike, so temp files are cleaned up after every submit
            // attempt.
            if (cancelButton != null) {
                cancelButton.setEnabled(true);
            }
            //clean up any temp files.
            new TempFileCleaner(this, tempFiles).start();
        }
        return false;
    }

    private String getUsername() {
        return userHead + userTail;
    }

    /**
     * Does nothing without a progress bar. Off the event thread it queues a StatusUpdateTask,
     * which calls back in on the event thread and takes the direct branch.
     */
    final void setStatus(String status) {
        if (progressBar != null) {
            if (!EventQueue.isDispatchThread()) {
                Logger.getLogger(WepsMantis.class.getName()).log(Level.INFO, "Rerouting to EDT.");
                EventQueue.invokeLater(new StatusUpdateTask(this, status));
            } else {
                progressBar.setString(status);
            }
        }
    }

    /**
     * Hex-decodes first, then XORs with the key; a null from either step comes back as null.
     */
    private String decodeWithKey(String str, String key) {
        str = hexDecode(str);
        str = xor(str, key);
        return str;
    }

    /**
     * Cycles the key: with a three-byte key, input bytes 0, 1 and 2 use key bytes 0, 1 and 2, and
     * byte 3 uses key byte 0 again. Both conversions use the platform default charset.
     */
    private String xor(String str, String xor) {
        if (str == null || xor == null) {
            return null;
        }
        byte[] string = str.getBytes();
        byte[] xorBytes = xor.getBytes();
        int j = 0;
        for (int i = 0; i < string.length; i++) {
            string[i] = (byte) (string[i] ^ xorBytes[j]);
            if (j < (xorBytes.length - 1)) {
                j++;
            } else {
                j = 0;
            }
        }
        return new String(string);
    }

    /**
     * Reads two hex digits per output character, so the input length must be even. Byte.parseByte
     * only accepts 00 to 7F here, and any pair from 80 up makes the whole result null.
     */
    private String hexDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] out = new byte[1];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i += 2) {
                out[0] = Byte.parseByte(s.substring(i, i + 2), 16);
                // Each byte is turned into a string separately with the default charset and then
                // appended.
                sb.append(new String(out));
            }
            return sb.toString();
        } catch (NumberFormatException e) {
        }
        return null;
    }
}
