/*
 * Builds the list of share options to offer and renders them as tappable icons inside a container.
 * getPredefinedShareOptions decides which options appear, using isAppInstalled to drop the
 * messaging app when its package is absent. populateShareOptions inflates one item view per option
 * and routes taps to a ZPOnShareOptionSelectedListener such as ZPDefaultShareOptionHandler. The
 * ids used here are the ones that handler dispatches on.
 */
package com.Zallezo.InAppSharing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zallezo.Common.ZPTypeface;
import com.Zallezo.R;

import java.util.ArrayList;
import java.util.List;

public class ZPShareOptionHelper {
    public static final String kShareViaZallezo = "shareviazippr";

    public static final String kShareIdWhatsapp = "whatsapp";
    public static final String kPackageNameWhatsapp = "com.whatsapp";
    public static final String kShareFacebook = "facebook";
    public static final String kShareIdSMS = "sms";
    public static final String kShareIdEmail = "email";
    public static final String kShareMore = "more";

    /**
     * Order is fixed: messaging app, Facebook, SMS, Email, then More. For example, with the
     * package missing and addSystemShareOption true, the list holds four entries starting with
     * Facebook.
     */
    public static List<ZPShareOption> getPredefinedShareOptions(Context context, boolean addSystemShareOption) {
        List<ZPShareOption> shareOptions = new ArrayList<>();
        boolean isWhatsappInstalled = isAppInstalled(context, kPackageNameWhatsapp);
        if(isWhatsappInstalled) {
            shareOptions.add(new ZPShareOption(kShareIdWhatsapp, "Whatsapp", R.drawable.ic_whatsapp));
        }
        shareOptions.add(new ZPShareOption(kShareFacebook, "Facebook", R.drawable.ic_fb));
        shareOptions.add(new ZPShareOption(kShareIdSMS, "SMS", R.drawable.ic_sms));
        shareOptions.add(new ZPShareOption(kShareIdEmail, "Email", R.drawable.ic_mail));

        if (addSystemShareOption) {
            shareOptions.add(new ZPShareOption(kShareMore, "More", R.drawable.ic_3dots));
        }

        return shareOptions;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // that exception is the only signal used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void populateShareOptions(final Context context, final List<ZPShareOption> options,
                                             final ViewGroup container,
                                             boolean showShareText, final ZPOnShareOptionSelectedListener listener) {
        // Clearing first keeps child indexes aligned with positions in options, which the click
        // handler depends on.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        for(ZPShareOption option : options) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.zp_vertical_menuitem, null);
            // Zero width with weight 1 splits the row evenly when the container is a horizontal
            // LinearLayout; five options each get a fifth of the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.weight = 1;

            ImageView img = (ImageView)view.findViewById(R.id.icon);
            img.setImageResource(option.iconResId);

            TextView txt = (TextView)view.findViewById(R.id.text);
            if (showShareText) {
                txt.setText(option.title);
                txt.setTypeface(ZPTypeface.get("Roboto-Light"));
                txt.setTextColor(context.getResources().getColor(R.color.text_level2));
            } else {
                // GONE rather than INVISIBLE, so the hidden label takes no space.
                txt.setVisibility(View.GONE);
            }

            container.addView(view, params);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The option is looked up by the view's current position rather than captured,
                    // so it is right only while the container's children match options one to one;
                    // a view already removed yields -1 and the tap is ignored.
                    int index = container.indexOfChild(v);
                    if (index != -1) {
                        ZPShareOption option = options.get(index);
                        listener.onShareOptionSelected(option);
                    }
                }
            });
        }
    }

}
