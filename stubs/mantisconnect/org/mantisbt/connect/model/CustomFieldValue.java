/*
 * Replacement for the MantisConnect Java client, which no registry serves: only the members that
 * the bug-report client calls.
 */
package org.mantisbt.connect.model;

public class CustomFieldValue {
    private final MCAttribute field;
    private final String value;

    public CustomFieldValue(MCAttribute field, String value) {
        this.field = field;
        this.value = value;
    }

    public MCAttribute getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
