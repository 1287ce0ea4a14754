/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect.model;

import java.math.BigInteger;

import biz.futureware.mantis.rpc.soap.client.CustomFieldValueForIssueData;
import biz.futureware.mantis.rpc.soap.client.IssueData;
import biz.futureware.mantis.rpc.soap.client.ObjectRef;

/** A new issue of one project, kept as the web service's IssueData, and the files to upload with it. */
public class IIssue {
    private final IssueData data = new IssueData();
    private IssueAttachment[] attachments = new IssueAttachment[0];

    public IIssue(long projectId) {
        data.setProject(new ObjectRef(BigInteger.valueOf(projectId), null));
    }

    public IssueData getData() {
        return data;
    }

    public IssueAttachment[] getAttachments() {
        return attachments;
    }

    public void setAttachments(IssueAttachment[] attachments) {
        this.attachments = attachments;
    }

    public void setCategory(String category) {
        data.setCategory(category);
    }

    public void setSummary(String summary) {
        data.setSummary(summary);
    }

    public void setDescription(String description) {
        data.setDescription(description);
    }

    public void setAdditionalInformation(String information) {
        data.setAdditional_information(information);
    }

    public void setOs(String os) {
        data.setOs(os);
    }

    public void setOsBuild(String osBuild) {
        data.setOs_build(osBuild);
    }

    public void setPlatform(String platform) {
        data.setPlatform(platform);
    }

    public void setVersion(String version) {
        data.setVersion(version);
    }

    public void setBuild(String build) {
        data.setBuild(build);
    }

    public void setCustomFields(CustomFieldValue[] values) {
        CustomFieldValueForIssueData[] fields = new CustomFieldValueForIssueData[values.length];
        for (int i = 0; i < values.length; i++) {
            MCAttribute field = values[i].getField();
            fields[i] = new CustomFieldValueForIssueData(
                    new ObjectRef(BigInteger.valueOf(field.getId()), field.getName()), values[i].getValue());
        }
        data.setCustom_fields(fields);
    }
}
