/*
 * Holds a tagged payload whose kind says which accessor is valid; only the string form is
 * readable, since the byte constructor checks its array for null but keeps no reference to it.
 */
package app.update;

import java.util.Objects;

public final class ContentData {
    public final int kind;
    public final String text;

    public ContentData(String text) {
        this.text = text;
        this.kind = 0;
    }

    public ContentData(byte[] data) {
        Objects.requireNonNull(data);
        this.text = null;
        this.kind = 1;
    }

    public ContentData(int kind, String text) {
        this.text = text;
        this.kind = kind;
    }

    /**
     * For kind 1 the exception reads "ArrayBuffer expected, but got String"; any other nonzero
     * kind says Unknown.
     */
    public String getText() {
        int kind = this.kind;
        if (kind != 0) {
            throw new IllegalStateException("Wrong data accessor type detected. "
                + (kind == 0 ? "String" : kind == 1 ? "ArrayBuffer" : "Unknown") + " expected, but got " + "String");
        } else {
            return this.text;
        }
    }
}
