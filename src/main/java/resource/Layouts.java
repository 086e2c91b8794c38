package resource;

import kr.co.zenneza.zenneza.R;

/** The push SDK's layouts in the app's resources. */
public class Layouts {
    public static final int defaultDialog = R.layout.tms_default_dialog;
    public static final int customNotification = R.layout.tms_custom_notification;
}
