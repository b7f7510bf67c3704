/*
 * Builds a vertical Android LinearLayout showing an optional title over a detail text, returned by
 * getView. Clicks on the detail text go to a RowClickListener, and clicks on the layout go to a
 * ClickRelay, both built from this panel. The public constructor ignores its byte argument and
 * delegates to the private one.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class MessagePanel extends ClickEvent {

    private final Activity activity;
    private final LinearLayout root;

    private final TextView titleView;
    private final TextView detailView;
    private final Button actionButton;

    private int status;

    /**
     * Default command until setCommand replaces it.
     */
    Command style = new Command("", 8, 0);

    private MessagePanel(String title, String content) {
        super(title);
        // Each view below is created against the host Activity fetched here.
        this.activity = AppManager.getInstance().getHost().getActivity();

        this.root = new LinearLayout(activity);
        this.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.root.setOrientation(LinearLayout.VERTICAL);

        this.detailView = new TextView(activity);
        this.actionButton = new Button(activity);
        this.titleView = new TextView(activity);

        // A null title leaves titleView built but not added, so the layout then shows only the
        // detail text.
        if (title != null) {
            this.titleView.setText(title);
            titleView.setTextSize(20f);
            this.root.addView(this.titleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (content != null) {
            this.detailView.setText(content);
        }
        detailView.setOnClickListener(new RowClickListener(this));

        // The detail text is added after the title, so it sits below it; it always fills the
        // width.
        this.root.addView(this.detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.root.postInvalidate();

        root.setOnClickListener(new ClickRelay(this));

        this.status = 0;
    }

    public MessagePanel(String title, String content, byte variant) {
        this(title, content);
    }

    @Override
    public final View getView() {
        return root;
    }

    @Override
    public final void setCommand(Command style) {
        // Replaces the default Command set on the field.
        this.style = style;
    }
}
