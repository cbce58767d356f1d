import java.io.DataInputStream;
import java.io.IOException;

/**
 * One tile sheet: every frame draws the region frameWidth by frameHeight at 0,0 of the sheet's
 * image with its own transform.
 */
public final class SpriteSheet {
    byte frameCount;
    short frameWidth;
    short frameHeight;
    byte[] transforms;
    /** The sheet's image, set by the loader; null while the sheet is not required. */
    GameScreen sprite;

    public SpriteSheet(DataInputStream in) throws IOException {
        frameCount = in.readByte();
        frameWidth = in.readShort();
        frameHeight = in.readShort();
        transforms = new byte[frameCount];
        in.readFully(transforms);
    }
}
