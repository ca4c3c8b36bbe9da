/*
 * A non-cancelable dialog that explains why the app needs permissions and offers two ways forward.
 * One button opens this app's page in the system settings and leaves the dialog open. The other
 * closes the dialog and asks for the permissions through PermissionUtil on the hosting activity.
 * onCreate removes the title, inflates the layout and calls setUI, which wires the views, fills
 * the text and sizes the window to 95% of the screen width.
 */
package kr.or.pridazo.folderplayer4me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.or.pridazo.folderplayer4me.utils.PermissionUtil;
import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

public class DialogPermission extends Dialog{

    Context mContext;
    /**
     * Used only for the permission request; mContext supplies resources and starts the settings
     * screen.
     */
    Activity mActivity;

    TextView permission_title_tv;
    TextView permission_content_tv;
    Button permission_view_btn;
    Button permission_set_btn;

    public DialogPermission(Context context, Activity activity) {
        super (context);
        mContext = context;
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which comes
        // next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission);
        setUI();
    }

    private void setUI(){
        permission_title_tv = (TextView) findViewById(R.id.permission_title_tv);
        permission_content_tv = (TextView) findViewById(R.id.permission_content_tv);
        // Lets long permission text scroll inside the TextView itself.
        permission_content_tv.setMovementMethod(new ScrollingMovementMethod());
        permission_view_btn = (Button) findViewById(R.id.permission_view_btn);
        permission_set_btn = (Button) findViewById(R.id.permission_set_btn);

        permission_title_tv.setText(UtilStatic.getResources(mContext).getString(R.string.permission_title));
        String str = UtilStatic.getResources(mContext).getString(R.string.permission_content);

        // The content string holds HTML markup and is turned into styled text before it is shown.
        Spanned spanned = fromHtml(str);
        permission_content_tv.setText(spanned);

        // opens this app's page in the system settings
        permission_view_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:" URI with this app's package name, so the settings screen
                // opens on this app.
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // setFlags replaces any earlier flags and the next two are added to it; NEW_TASK
                // allows starting the screen from a context that is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mContext.startActivity(intent);
            }
        });

        permission_set_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission result goes to mActivity with REQUEST_PERMISSION_INT, not to this
                // dialog.
                dismiss();
                checkPermissions();
            }
        });

        // Back and touches outside the dialog do nothing, so only the request button closes it.
        this.setCancelable(false);
        setSizeRatioWidth(0.95);
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String source) {
        // API 24 and later need the overload with a mode flag; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }
    
    private void setSizeRatioWidth(double ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // For example, a 1080-pixel-wide display gives 1080 × 0.95 = 1026 pixels, with the cast
        // dropping any fraction; the height follows the content.
        params.width = (int)(width * ratio);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
    }

    private void checkPermissions(){
        PermissionUtil.requestPermissions(mActivity, PermissionUtil.REQUEST_PERMISSIONS_ARRAY, PermissionUtil.REQUEST_PERMISSION_INT);
    }

}
