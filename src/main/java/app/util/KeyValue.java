package app.util;

/**
 * Simple key=value where value can be overwritten but key cant.
 */
public class KeyValue
{
    public final String key;
    public String value;

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Synchronized so a value set on one thread is visible to readers on another.
     */
    public synchronized String getValue()
    {
        return value;
    }

    public synchronized void setValue(String value)
    {
        this.value = value;
    }
}
