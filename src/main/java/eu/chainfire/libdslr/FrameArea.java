package eu.chainfire.libdslr;

/** An AF area of a live view frame, in live view image coordinates. */
public class FrameArea {
    public int x;
    public int y;
    public int width;
    public int height;
    public int state;

    public FrameArea(int x, int y, int width, int height, int state) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.state = state;
    }

    public FrameArea(FrameArea copy) {
        this(copy.x, copy.y, copy.width, copy.height, copy.state);
    }
}
