package app.agent.task;

/**
 * Holds a value, type and name. Only the five-argument constructor sets key.
 */
public class LayoutEntry {

    public String value, key, extra, name;
    public int type;

    public LayoutEntry(String value, int type, String key, String name, int group, int item, long id, int position) {
        this.value = value;
        this.type = type;
        this.name = name;
    }

    public LayoutEntry(String value, int type, String name, int group, String key) {
        this.value = value;
        this.type = type;
        this.name = name;
        this.key = key;
    }
}
