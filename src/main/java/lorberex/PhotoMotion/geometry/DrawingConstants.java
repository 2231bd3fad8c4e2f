package lorberex.PhotoMotion.geometry;

/**
 * Sizes shared by the overlay drawing, in screen pixels; callers divide them by the zoom scale.
 */
public class DrawingConstants {
    public static final float TAM_DASHES = 8f;
    public static final float POINT_RADIUS = 4f;
    public static final float LINE_WIDTH = 2f;
}
