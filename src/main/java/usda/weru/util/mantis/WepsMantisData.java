package usda.weru.util.mantis;

import javax.swing.DefaultListModel;

/**
 * This class stores a collection of data fields for the mantis
 * bug report.
 */
public class WepsMantisData {
    /**
     * Plain holder for the report fields. setMantisData fills in a blank category, description and
     * project.
     */
    public String usrEmail;
    public String user;
    public String category;
    public String summary;
    public String project;
    public String subject;
    public String description;
    public String javaVer;
    public String os;
    public String osVer;
    public String platform;
    public String version;
    public String buildNum;
    public String maxSize;
    public boolean notify;
    /**
     * Holds path Strings; it must be set before sendMessage, which reads it directly.
     */
    public DefaultListModel attachFiles = null;
}
