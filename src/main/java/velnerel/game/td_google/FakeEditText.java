/*
 * An Android EditText with only the (Context, AttributeSet) constructor, which is the one used
 * when a view is inflated from an XML layout.
 */
package velnerel.game.td_google;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Takes the soft keyboard's text for the game, which draws the text itself; the view stays a tiny
 * spot in the layout.
 */
public final class FakeEditText extends EditText {

	public FakeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
