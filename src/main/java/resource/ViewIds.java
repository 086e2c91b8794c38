/*
 * Names the layout view ids by role, so the popup and notification code refers to roles rather
 * than to layout ids.
 */
package resource;

import kr.co.zenneza.zenneza.R;

/** The views of the popup layout and of the custom notification. */
public class ViewIds {
    /**
     * The area outside the dialog box; tapping it closes the dialog unless tms_dismiss_outside is
     * "false".
     */
    public static final int overlay = R.id.layer;
    public static final int contentPanel = R.id.tms_container;
    /**
     * The layer whose drawing is clipped to rounded corners that follow its size.
     */
    public static final int dialogBox = R.id.tms_linear_rounded_layer;
    public static final int imageContainer = R.id.tms_header_layer;
    public static final int title = R.id.tms_title;
    public static final int message = R.id.tms_body;
    public static final int leftButton = R.id.tms_btn_main;
    public static final int rightButton = R.id.tms_btn_second;
    public static final int webView = R.id.tms_webview;
    public static final int imageView = R.id.tms_image;
    public static final int progressBar = R.id.tms_progress_bar;
    public static final int notiTitle = R.id.tms_noti_title;
    public static final int notiBody = R.id.tms_noti_body;
    public static final int notiImage = R.id.tms_noti_image;
}
