package ch.sbb.prail.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

public class TextViewUtil
{
    private static final String P_RAIL = "P+Rail";

    /**
     * Sets the html text and keeps "P+Rail" from being broken across lines.
     * @param tv The TextView.
     * @param parseText Text that can include html code (e.g. line breaks).
     */
    public static void setTextFromHtml(TextView tv, String parseText)
    {
        tv.setText(Html.fromHtml(parseText));

        if (parseText.contains(P_RAIL)) {
            // The index is taken from the rendered text, because markup shifts offsets in the
            // source; only the first "P+Rail" is kept on one line.
            int start = tv.getText().toString().indexOf(P_RAIL);
            int end = start + P_RAIL.length();
            SpannableStringBuilder str = new SpannableStringBuilder(tv.getText());
            str.setSpan(new NonbreakingSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);
        }
    }

}
