/* Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview), written for this project: a TextView showing HTML through android.text.Html. */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        // Only plain Html.fromHtml here; the library adds its own tag handler and clickable links.
        setText(Html.fromHtml(html));
    }
}
