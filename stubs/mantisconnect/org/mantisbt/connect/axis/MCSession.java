/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls. Every call goes to the web service through the served Axis stubs.
 */
package org.mantisbt.connect.axis;

import java.math.BigInteger;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import biz.futureware.mantis.rpc.soap.client.MantisConnectLocator;
import biz.futureware.mantis.rpc.soap.client.MantisConnectPortType;
import org.mantisbt.connect.MCException;
import org.mantisbt.connect.model.IIssue;
import org.mantisbt.connect.model.MCAttribute;

/** A connection to one web service as one user. */
public class MCSession {
    private final MantisConnectPortType port;
    private final String user;
    private final String password;

    public MCSession(URL url, String user, String password) throws MCException {
        try {
            port = new MantisConnectLocator().getMantisConnectPort(url);
        } catch (ServiceException ex) {
            throw new MCException(ex);
        }
        this.user = user;
        this.password = password;
    }

    /** The project of that name; the service answers 0 for a name it does not know. */
    public MCAttribute getProject(String name) throws MCException {
        try {
            BigInteger id = port.mc_project_get_id_from_name(user, password, name);
            if (id.signum() == 0) {
                throw new MCException("Project not found: " + name);
            }
            return new MCAttribute(id.longValue(), name);
        } catch (RemoteException ex) {
            throw new MCException(ex);
        }
    }

    public IIssue newIssue(long projectId) throws MCException {
        return new IIssue(projectId);
    }

    /** Adds the issue, without its attachments, and returns its new id. */
    public long addIssue(IIssue issue) throws MCException {
        try {
            return port.mc_issue_add(user, password, issue.getData()).longValue();
        } catch (RemoteException ex) {
            throw new MCException(ex);
        }
    }

    public void addIssueAttachment(long issueId, String name, String contentType, byte[] content)
            throws MCException {
        try {
            port.mc_issue_attachment_add(user, password, BigInteger.valueOf(issueId), name, contentType, content);
        } catch (RemoteException ex) {
            throw new MCException(ex);
        }
    }
}
