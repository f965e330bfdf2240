package app.update;

/**
 * Icon the page asks for (reply avatar, read-aloud artwork): an "image" data URL, or a preset glyph
 * id drawn on a gradient of the given colour. IconRenderer reads the four fields; null strings
 * become "".
 */
public final class IconSpec {
    public final String type;
    public final String iconId;
    public final String color;
    public final String imageData;

    public IconSpec(String type, String iconId, String color, String imageData) {
        this.type = type == null ? "" : type;
        this.iconId = iconId == null ? "" : iconId;
        this.color = color == null ? "" : color;
        this.imageData = imageData == null ? "" : imageData;
    }
}
