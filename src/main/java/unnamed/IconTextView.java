/*
 * Builds an Android view that shows either an icon button or a text label inside a vertical
 * LinearLayout. The layout is what getView hands out. Clicks on the button and keys on the layout
 * are routed back to this object through ScreenClickListener and ScreenKeyListener.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class IconTextView extends ClickEvent {
	private LinearLayout layout;
	private Image iconSource;
	private String label;
	private TextView textView;
	private ImageButton iconButton;
	private int mode;
	private int state;
	
	public IconTextView(String string, Image iconImage, String text) {
		super(string);
		Activity activity = com.ea.android.eadroid.core.AppManager.getInstance().getHost().getActivity();
		this.layout = new LinearLayout(activity);
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.textView = new TextView(activity);
		// The button is added when an icon is given; otherwise the text view is attached.
		this.iconButton = new ImageButton(activity);
		if (iconImage != null) {

			this.layout.addView(this.iconButton, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			this.layout.addView(this.textView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		this.layout.setFocusable(true);
		if (iconImage != null) {
			this.iconSource = iconImage;
			// A mutable image is read as a MutableImage and any other image as a BitmapImage. Any
			// other Image subtype fails the cast here.
			Bitmap bitmap = iconImage.isMutable()?((MutableImage) iconImage).getBitmap():((BitmapImage)iconImage).getBitmap();
			
			this.iconButton.setImageBitmap(bitmap);
			this.iconButton.postInvalidate();
		}
		this.state = 0;
		// The text is stored and set on the text view even when an icon was given, but in that
		// case the text view was never added to the layout, so the text is not shown.
		if (text != null) {
			this.label = text;
			this.textView.setText(text);
			this.textView.postInvalidate();
		}
		// The click listener goes on the button, so with no icon only the key listener on the
		// focusable layout can react.
		this.iconButton.setOnClickListener(new ScreenClickListener(this));
		this.layout.setOnKeyListener(new ScreenKeyListener(this));
		this.mode = 2;
	}

	@Override
	public final View getView() {
		return this.layout;
	}

	@Override
	public final void setHandler(EventHandler eventHandler) {
		this.handler = eventHandler;
	}
}
