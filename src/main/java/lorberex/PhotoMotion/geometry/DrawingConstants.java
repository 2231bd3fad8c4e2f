package lorberex.PhotoMotion.geometry;

/**
 * The dash length of the selection rectangle, in screen pixels; callers divide it by the zoom scale.
 */
public class DrawingConstants {
    public static final float TAM_DASHES = 8f;
}
