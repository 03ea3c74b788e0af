/*
 * Plain record for a named, timestamped item with a path, an owner and a note. Two subclasses fix
 * the type code: Basic always stores 1, and Extended stores 2 along with an extra string and a
 * start and end time.
 */
package app.data;

public class Attribute {
    public String name;
    public long createdAt;
    public int type;
    public String path;
    public String owner;

    public Attribute(int type, String name, long createdAt, String path, String owner, String note) {
        this.type = type;
        this.name = name;
        this.createdAt = createdAt;
        this.path = path;
        this.owner = owner;
        this.note = note;
    }

    public String note;

    public static class Basic extends Attribute {
        public Basic(int type, String name, long createdAt, String filePath, String owner, String note) {
            // The type argument is ignored, and the stored type is always 1.
            super(1, name, createdAt, filePath, owner, note);
        }
    }

    public static class Extended extends Attribute {
        public String extra;
        public long start, end;

        public Extended(String extra, String name, long createdAt, long start, long end, String filePath, String owner, String note) {
            super(2, name, createdAt, filePath, owner, note);
            this.extra = extra;
            this.start = start;
            this.end = end;
        }
    }
}
