/*
 * Sends one bug report built from the five leading arguments, with any further arguments as
 * attachment paths, and fills the system fields from the JVM's properties. The report is set up on
 * the main thread. The frame is built and shown on the event thread, which then starts a sending
 * thread. That thread prints sendMessage's result and queues the frame's disposal back on the
 * event thread. Cancel interrupts it.
 */
import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import usda.weru.util.mantis.WepsMantis;
import usda.weru.util.mantis.WepsMantisData;

/**
 * Plays the calling program's bug-report frame: sends one report and prints whether it was sent.
 * java -cp CLASSPATH example/SendBugReport.java URL NAME EMAIL SUBJECT DESCRIPTION [FILE_OR_FOLDER...]
 */
public class SendBugReport {

    /** WepsMantis reads these two fields from its frame's direct superclass. */
    public static class BugReportFrameBase extends JFrame {
        public JProgressBar progressBar = new JProgressBar();
        public JButton JB_cancel = new JButton("Cancel");
    }

    public static class BugReportFrame extends BugReportFrameBase {
    }

    public static void main(String[] args) throws Exception {
        BugReportFrame frame = new BugReportFrame();
        WepsMantis mantis = new WepsMantis(frame, args[0]);
        WepsMantisData data = new WepsMantisData();
        data.user = args[1];
        data.usrEmail = args[2];
        data.subject = args[3];
        data.description = args[4];
        data.notify = true;
        data.javaVer = System.getProperty("java.version");
        data.os = System.getProperty("os.name");
        data.osVer = System.getProperty("os.version");
        data.platform = System.getProperty("os.arch");
        DefaultListModel<String> files = new DefaultListModel<>();
        // Every argument after DESCRIPTION is an attachment path: seven arguments give subList(5,
        // 7), two paths, and exactly five give an empty list.
        files.addAll(Arrays.asList(args).subList(5, args.length));
        data.attachFiles = files;
        mantis.setMantisData(data);

        Thread sender = new Thread(() -> {
            System.out.println("sent: " + mantis.sendMessage());
            SwingUtilities.invokeLater(frame::dispose);
        });
        SwingUtilities.invokeLater(() -> {
            frame.progressBar.setStringPainted(true);
            // WepsMantisTest shows sendMessage returning false when its thread is interrupted
            // before it sends.
            frame.JB_cancel.addActionListener(e -> sender.interrupt());
            frame.add(frame.progressBar, BorderLayout.CENTER);
            frame.add(frame.JB_cancel, BorderLayout.SOUTH);
            frame.pack();
            frame.setVisible(true);
            sender.start();
        });
    }
}
