package util;

/**
 * Pictures in pushes are downloaded only when the image loader (Volley) is on the class path.
 */
public class ThumbnailSupport {
    public static boolean isEnabled() {
        try {
            Class.forName("com.android.volley.toolbox.ImageLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
