package resource;

import kr.co.zenneza.zenneza.R;

/** The popup's backgrounds in the app's resources. */
public class Drawables {
    public static final int dialogBackgroundRect = R.drawable.tms_shape_corner_square;
    public static final int dialogBackgroundRound = R.drawable.tms_shape_corner_round;
}
