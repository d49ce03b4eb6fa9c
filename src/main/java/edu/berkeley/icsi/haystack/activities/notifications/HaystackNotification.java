/*
 * Value type for one notification, identified by type code, app name and explanation; Serializable
 * so maps keyed by it can be stored as strings.
 */
package edu.berkeley.icsi.haystack.activities.notifications;

/**
 * Used as a HashMap key: two notifications of the same type, app and explanation are one event.
 */
public class HaystackNotification implements java.io.Serializable
{
    public String appName;
    public String explanation;
    public int type;

    public HaystackNotification(int type, String appName, String explanation)
    {
        this.type = type;
        this.appName = appName;
        this.explanation = explanation;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof HaystackNotification)) {
            return false;
        }
        HaystackNotification n = (HaystackNotification) other;
        // Objects.equals lets a null name or explanation match only another null.
        return type == n.type && java.util.Objects.equals(appName, n.appName)
                && java.util.Objects.equals(explanation, n.explanation);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields equals compares; as they are public and mutable, changing
        // one while the object is a map key leaves it under its old hash.
        return java.util.Objects.hash(type, appName, explanation);
    }
}
