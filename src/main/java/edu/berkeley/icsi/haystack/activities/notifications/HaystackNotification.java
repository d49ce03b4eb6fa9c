package edu.berkeley.icsi.haystack.activities.notifications;

/**
 * Used as a HashMap key. equals and hashCode are not overridden, so keys compare by identity.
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
}
