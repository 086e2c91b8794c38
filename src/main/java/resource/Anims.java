package resource;

import kr.co.zenneza.zenneza.R;

/** The popup's transitions in the app's resources. */
public class Anims {
    public static final int dialogEnter = R.anim.tms_fade_in;
    public static final int dialogStay = R.anim.tms_fadein_circle;
    public static final int dialogExit = R.anim.tms_fadeout;
}
