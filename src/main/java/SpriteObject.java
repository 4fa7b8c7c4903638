/*
 * Holds one sprite's map cell, speed, state, frame and twenty attribute slots, and cuts single
 * frames out of strip images loaded by numeric id. The image may be null, and then the sprite
 * counts as one frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A sprite on the map: its cell, its state and frame, and its attributes. Without art, a
 * sprite is drawn as a box.
 */
public final class SpriteObject {
    int x;
    int y;
    int speedX;
    int speedY;
    int state;
    int frame;
    int[] attrs = new int[20];
    private final Image image;

    SpriteObject(Image image, boolean visible) {
        this.image = image;
    }

    void setState(int state, int frame) {
        this.state = state;
        // Negative frames are clamped to 0 here, while setFrame stores any value as given.
        this.frame = Math.max(0, frame);
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    /** Frames lie side by side in the image, each as wide as it is high. */
    int getFrameCount() {
        // This is integer division. A 96 by 32 strip gives 3 frames, and a strip narrower than it
        // is tall gives 0, which is raised to 1.
        return image == null ? 1 : Math.max(1, image.getWidth() / image.getHeight());
    }

    static Image getImage(int id) {
        if(id == -1) {
            return null;
        }
        try {
            return Image.createImage("/" + id + ".png");
        } catch(IOException e) {
            return null;
        }
    }

    /** Frame frame of the count frames that lie side by side in image id. */
    static Image loadImage(int id, int frame, int count) {
        Image image = getImage(id);
        if(image == null || count <= 1) {
            return image;
        }
        // Each frame is the strip's width divided by count. With a 96 wide strip and count 3 a
        // frame is 32 wide, so frame 2 starts at x 64.
        int width = image.getWidth() / count;
        return Image.createImage(image, frame * width, 0, width, image.getHeight(), 0);
    }
}
