/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect.model;

/** An id and a name known to the web service, such as a custom field or a project. */
public class MCAttribute {
    private final long id;
    private final String name;

    public MCAttribute(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
