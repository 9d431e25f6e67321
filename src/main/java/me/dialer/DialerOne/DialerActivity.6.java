package me.dialer.DialerOne;
import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import me.dialer.DialerOne.utils.Utils;

public class DialerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
                                                             View.OnCreateContextMenuListener,
                                                             View.OnClickListener,
                                                             View.OnLongClickListener,
                                                             View.OnKeyListener {

    /**
     * Null means no alphabet, so only the digits are shown. Otherwise this holds the letters for
     * keys 1 to 9 followed by key 0.
     */
    private String[] currentVisibleT9;
    /**
     * Read only when currentVisibleT9 is non-null.
     */
    private boolean mIsArabic;
    /**
     * Used for the margin conversion and the text appearance, so it must be set before
     * setupTextOnKeypadButtons runs.
     */
    private Context mContext;

    /**
     * Shows the T9 letters under the keypad digits when an alphabet is set,
     * otherwise centers the digits alone.
     */
    private void setupTextOnKeypadButtons() {
        int visibilitySecondaryBtn;
        int textStyleResId;

        // All twenty views must exist in the current content view; a missing id makes findViewById
        // return null and the later calls throw.
        TextView btn1P = ((TextView) findViewById(R.id.onePrimary));
        TextView btn2P = ((TextView) findViewById(R.id.twoPrimary));
        TextView btn3P = ((TextView) findViewById(R.id.threePrimary));
        TextView btn4P = ((TextView) findViewById(R.id.fourPrimary));
        TextView btn5P = ((TextView) findViewById(R.id.fivePrimary));
        TextView btn6P = ((TextView) findViewById(R.id.sixPrimary));
        TextView btn7P = ((TextView) findViewById(R.id.sevenPrimary));
        TextView btn8P = ((TextView) findViewById(R.id.eightPrimary));
        TextView btn9P = ((TextView) findViewById(R.id.ninePrimary));
        TextView btn0P = ((TextView) findViewById(R.id.zeroPrimary));

        TextView btn1S = ((TextView) findViewById(R.id.oneSecondary));
        TextView btn2S = ((TextView) findViewById(R.id.twoSecondary));
        TextView btn3S = ((TextView) findViewById(R.id.threeSecondary));
        TextView btn4S = ((TextView) findViewById(R.id.fourSecondary));
        TextView btn5S = ((TextView) findViewById(R.id.fiveSecondary));
        TextView btn6S = ((TextView) findViewById(R.id.sixSecondary));
        TextView btn7S = ((TextView) findViewById(R.id.sevenSecondary));
        TextView btn8S = ((TextView) findViewById(R.id.eightSecondary));
        TextView btn9S = ((TextView) findViewById(R.id.nineSecondary));
        TextView btn0S = ((TextView) findViewById(R.id.zeroSecondary));

        // A non-null array must hold at least ten entries; a shorter one throws
        // ArrayIndexOutOfBoundsException. Index 0 labels key 1 through index 8 for key 9, and
        // index 9 labels key 0.
        if (currentVisibleT9 != null) {
            visibilitySecondaryBtn = View.VISIBLE;
            textStyleResId = R.style.text_style_dialer_button_primary_alphabet;

            btn1S.setText(currentVisibleT9[0]);
            btn2S.setText(currentVisibleT9[1]);
            btn3S.setText(currentVisibleT9[2]);
            btn4S.setText(currentVisibleT9[3]);
            btn5S.setText(currentVisibleT9[4]);
            btn6S.setText(currentVisibleT9[5]);
            btn7S.setText(currentVisibleT9[6]);
            btn8S.setText(currentVisibleT9[7]);
            btn9S.setText(currentVisibleT9[8]);
            btn0S.setText(currentVisibleT9[9]);

            // One margin value is computed once and reused for all ten secondary labels. Only the
            // secondary labels receive it; the primary digits rely on the ABOVE rule.
            int bottomMargin = Utils.convertDipToPix(mContext, 8);

            RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) btn1P.getLayoutParams();
            // Passing 0 removes CENTER_IN_PARENT so that the ABOVE rule can place the digit over
            // its letters. The same LayoutParams object persists between calls, so each branch has
            // to clear the other branch's rule. Without that, a digit would stay centered or stay
            // anchored after a mode change.
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn1S.getId());
            // The params are assigned back after being changed in place so that the view requests
            // a new layout.
            btn1P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn1S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn1S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn2P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn2S.getId());
            btn2P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn2S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn2S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn3P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn3S.getId());
            btn3P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn3S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn3S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn4P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn4S.getId());
            btn4P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn4S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn4S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn5P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn5S.getId());
            btn5P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn5S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn5S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn6P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn6S.getId());
            btn6P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn6S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn6S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn7P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn7S.getId());
            btn7P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn7S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn7S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn8P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn8S.getId());
            btn8P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn8S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn8S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn9P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn9S.getId());
            btn9P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn9S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn9S.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn0P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, btn0S.getId());
            btn0P.setLayoutParams(layoutParamsPS);
            layoutParamsPS = (RelativeLayout.LayoutParams) btn0S.getLayoutParams();
            layoutParamsPS.bottomMargin = bottomMargin;
            btn0S.setLayoutParams(layoutParamsPS);
        } else {
            // GONE rather than INVISIBLE, so the hidden labels take no space and the centered
            // digits are not pushed aside.
            visibilitySecondaryBtn = View.GONE;
            textStyleResId = R.style.text_style_dialer_button_alphabet_alone;

            RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) btn1P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Anchor 0 clears the ABOVE rule set when an alphabet was shown, so the digit is
            // centered again.
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn1P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn2P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn2P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn3P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn3P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn4P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn4P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn5P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn5P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn6P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn6P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn7P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn7P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn8P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn8P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn9P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn9P.setLayoutParams(layoutParamsPS);

            layoutParamsPS = (RelativeLayout.LayoutParams) btn0P.getLayoutParams();
            layoutParamsPS.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layoutParamsPS.addRule(RelativeLayout.ABOVE, 0);
            btn0P.setLayoutParams(layoutParamsPS);
        }

        // The style is applied after the layout rules in both branches, so the primary digits
        // always match the current mode. The deprecated setTextAppearance(Context, int) overload
        // is the one that takes a Context, and it works on all API levels.
        btn1P.setTextAppearance(mContext, textStyleResId);
        btn2P.setTextAppearance(mContext, textStyleResId);
        btn3P.setTextAppearance(mContext, textStyleResId);
        btn4P.setTextAppearance(mContext, textStyleResId);
        btn5P.setTextAppearance(mContext, textStyleResId);
        btn6P.setTextAppearance(mContext, textStyleResId);
        btn7P.setTextAppearance(mContext, textStyleResId);
        btn8P.setTextAppearance(mContext, textStyleResId);
        btn9P.setTextAppearance(mContext, textStyleResId);
        btn0P.setTextAppearance(mContext, textStyleResId);

        // These calls run after the secondary labels received their text and margins, so labels
        // that become visible already show the current letters.
        btn1S.setVisibility(visibilitySecondaryBtn);
        btn2S.setVisibility(visibilitySecondaryBtn);
        btn3S.setVisibility(visibilitySecondaryBtn);
        btn4S.setVisibility(visibilitySecondaryBtn);
        btn5S.setVisibility(visibilitySecondaryBtn);
        btn6S.setVisibility(visibilitySecondaryBtn);
        btn7S.setVisibility(visibilitySecondaryBtn);
        btn8S.setVisibility(visibilitySecondaryBtn);
        btn9S.setVisibility(visibilitySecondaryBtn);
        btn0S.setVisibility(visibilitySecondaryBtn);
        // The zero key's primary digit is hidden whenever the secondary labels are shown, so in
        // alphabet mode that key displays only currentVisibleT9[9]. Without an alphabet it is made
        // visible again, so repeated calls can switch between the two modes.
        btn0P.setVisibility(visibilitySecondaryBtn == View.VISIBLE ? View.GONE : View.VISIBLE);

        // Arabic letters are drawn smaller on the secondary labels
        if (mIsArabic && currentVisibleT9 != null) {
            // A single span instance scales the secondary labels of keys 2 to 9 to 0.7 of their
            // text size, so a 20sp label is drawn at 14sp. Keys 1 and 0 keep their full size.
            RelativeSizeSpan styleDialpadNumArabic = new RelativeSizeSpan((float)0.7);
            // The text is set again with BufferType.SPANNABLE so that getText() returns a
            // Spannable. With the plain setText above, the cast in the setSpan calls below could
            // fail with a ClassCastException. This call replaces the text already set on keys 2 to
            // 9.
            btn2S.setText(currentVisibleT9[1], TextView.BufferType.SPANNABLE);
            btn3S.setText(currentVisibleT9[2], TextView.BufferType.SPANNABLE);
            btn4S.setText(currentVisibleT9[3], TextView.BufferType.SPANNABLE);
            btn5S.setText(currentVisibleT9[4], TextView.BufferType.SPANNABLE);
            btn6S.setText(currentVisibleT9[5], TextView.BufferType.SPANNABLE);
            btn7S.setText(currentVisibleT9[6], TextView.BufferType.SPANNABLE);
            btn8S.setText(currentVisibleT9[7], TextView.BufferType.SPANNABLE);
            btn9S.setText(currentVisibleT9[8], TextView.BufferType.SPANNABLE);
            ((Spannable) btn2S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn3S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn4S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[3].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn5S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[4].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn6S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[5].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn7S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[6].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn8S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[7].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((Spannable) btn9S.getText()).setSpan(styleDialpadNumArabic, 0, currentVisibleT9[8].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

}
