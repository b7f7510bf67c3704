/*
 * Android text entry with a label above it. The constructor stacks a TextView and an EditText in a
 * vertical LinearLayout on black, sets the EditText's keyboard or masking from an inputType code,
 * and attaches a KeyListener built from this field. getView binds the EditText to the host before
 * returning the layout. The text accessors read and write the EditText directly, and maxLength is
 * only stored and reported.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

public final class TextInputField extends ClickEvent {

    final static int ANY = 0;

    final static int EMAILADDR = 1;

    final static int NUMERIC = 2;

    final static int PHONENUMBER = 3;

    final static int URL = 4;

    final static int DECIMAL = 5;

    /**
     * The switch matches codes exactly, so PASSWORD combined with another code, e.g. 65536 | 2 =
     * 65538, reaches the default branch and changes nothing.
     */
    final static int PASSWORD = 65536;

    private TextView label;

    private EditText input;

    private LinearLayout container;

    private int maxLength;

    private int inputType;

    public TextInputField(String label, String value, int maxLength, int inputType) {
        super(label);
        this.maxLength = maxLength;
        this.inputType = inputType;

        Activity activity = AppManager.getInstance().getHost().getActivity();

        this.container = new LinearLayout(activity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setBackgroundColor(android.graphics.Color.BLACK);

        this.label = new TextView(activity);
        // This must come after the TextView is created, because setLabel writes into it.
        setLabel(label);

        container.addView(this.label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	this.input = new EditText(activity);
        // Called once the EditText exists, since setText writes straight into it.
        setText(value);

        switch (inputType) {
        case ANY:
            this.input.setSingleLine(true);
            this.input.setInputType(InputType.TYPE_CLASS_TEXT);
            break;
        case EMAILADDR:
            this.input.setSingleLine(true);
            this.input.setInputType(48);
            break;
        case NUMERIC:
            this.input.setSingleLine(true);
            this.input.setInputType(InputType.TYPE_CLASS_NUMBER);
            break;
        case PHONENUMBER:
            this.input.setSingleLine(true);
            this.input.setInputType(InputType.TYPE_CLASS_PHONE);
            break;
        case URL:
            this.input.setSingleLine(true);
            this.input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            break;
        case DECIMAL:
            this.input.setSingleLine(true);
            // The number class with the signed and decimal flags allows entries such as -1.5.
            this.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            break;
        case PASSWORD:
            // Password entry only masks and uses a monospace face; it does not set single-line.
            this.input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.input.setTypeface(android.graphics.Typeface.MONOSPACE);
            break;
        default:
            // Any other code leaves the EditText at its defaults.
            break;
        }
        container.addView(this.input, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOnKeyListener(new KeyListener(this));
    }

    @Override
    public View getView() {
        // The EditText is bound to the host again on every getView call, before the layout is
        // handed out.
        AppManager.getInstance().getHost().bindInput(this.input);
        this.input.postInvalidate();
        this.container.postInvalidate();
        return this.container;
    }

    @Override
    public void setLabel(String text) {
        super.setLabel(text);
        this.label.setText(text);
    }

    public void setText(final String text) {
        input.setText(text);
    }

    public String getText() {
        return input.getText().toString();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getLength() {
        // Counts the chars now in the EditText; nothing here checks the count against maxLength.
        String text = getText();
        return text.length();
    }
}
