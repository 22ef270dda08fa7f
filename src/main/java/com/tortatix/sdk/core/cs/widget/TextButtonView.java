/*
 * Compound LinearLayout that, once inflated from XML, inflates its own layout resource by name
 * into itself and binds the inner TextView through ViewInjector. The public methods all pass
 * through to that TextView, so they only work after onFinishInflate has run.
 */
package com.tortatix.sdk.core.cs.widget;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.sdk.core.util.inject.ViewBinding;
import com.tortatix.sdk.core.util.inject.ViewInjector;

@ViewBinding(resourceName = "comm_buttontextview", resourceType = "layout")
public final class TextButtonView extends LinearLayout {

	private Context context;

	/**
	 * Caps the text width at 15 ems.
	 */
	public final void limitEms() {
		textView.setMaxEms(15);
	}

	public final void setLinkMovement(MovementMethod movementMethod) {
		textView.setMovementMethod(movementMethod);
	}

	public final void setText(CharSequence text) {
		textView.setText(text);
	}

	public final CharSequence getText() {
		return textView.getText();
	}

	@ViewBinding(resourceName = "text_textview", resourceType = "id")
	private TextView textView;

	/**
	 * The layout is inflated after XML inflation ends, and ViewInjector then fills textView from
	 * the "text_textview" id named in the annotation.
	 */
	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();

		final LayoutInflater inflater = LayoutInflater.from(context);
		// The resource is found by name at run time, matching the name in the class annotation.
		inflater.inflate(context.getResources().getIdentifier("comm_buttontextview", "layout", context.getPackageName()), this);
		ViewInjector.injectViews(this, this);
	}

	public TextButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
}
