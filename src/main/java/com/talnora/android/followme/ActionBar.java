/*
 * Draws a fixed-height title bar with an optional left button, a row of right buttons and a title,
 * and reports taps on those buttons to a listener. Each button is a Drawable or a String, read
 * from layout attributes or set through the public methods. draw() lays the buttons out and stores
 * their widths, and onTouchEvent() reads those widths back to find which button a tap hit, so taps
 * are only matched after at least one draw. All sizes scale with the screen's vertical density.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.mblv2011.R;

import java.util.ArrayList;

public class ActionBar extends View {
	
	/**
	 * Holds a Drawable or a String; any other type draws nothing.
	 */
	private Object leftButton;
	/**
	 * Kept the same length as rightButtonWidths; every add and set changes both lists at the same
	 * index.
	 */
	private ArrayList<Object> rightButtons;
	private String text;
	private int height;
	private int paddingThickness;
	private int textSize;
	private int textColor;
	private boolean leftJustifyText = true;
	/**
	 * Pixel width of the left button as last drawn; it is 0 before the first draw and after
	 * setLeftButton, and until then no left-button tap is reported.
	 */
	private int leftButtonWidth;
	private ArrayList<Integer> rightButtonWidths;

	private ActionBarOnItemPressedListener onItemPressedListener;
	
	public interface ActionBarOnItemPressedListener {
		/**
		 * buttonIndex is -1 for the left button, otherwise the position in the right-button list,
		 * where 0 is the leftmost right button.
		 */
		public void onItemPressed(ActionBar actionBar, int buttonIndex);
	}
	
	public ActionBar(Context ctx) {
		super(ctx);
		initActionBar();
	}
	
	public ActionBar(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);		
		
		initActionBar();		
		
		// A left or first right drawable wins over the matching string.
		TypedArray styleAttributes = ctx.obtainStyledAttributes(attrs, R.styleable.ActionBar);
				
		this.setTextColor(styleAttributes.getColor(R.styleable.ActionBar_textColor, Color.WHITE));
		this.setText(styleAttributes.getString(R.styleable.ActionBar_text));

		// The first right button is added before rightButton2, so it keeps index 0 and sits further
		// left.
		Drawable rightButtonDrawable = styleAttributes.getDrawable(R.styleable.ActionBar_rightButton);
		if (rightButtonDrawable != null) {
			rightButtons.add(rightButtonDrawable);
			rightButtonWidths.add(0);
		}
		else {
			String rightButtonString = styleAttributes.getString(R.styleable.ActionBar_rightButtonText);
			if (rightButtonString != null) {
				rightButtons.add(rightButtonString);
				rightButtonWidths.add(0);
			}
		}
		
		// The second right button takes only a drawable; it is appended after the first, so it
		// sits at the right edge.
		rightButtonDrawable = styleAttributes.getDrawable(R.styleable.ActionBar_rightButton2);
		if (rightButtonDrawable != null) {
			this.addRightButton(rightButtonDrawable);
		}

		Drawable leftButtonDrawable = styleAttributes.getDrawable(R.styleable.ActionBar_leftButton);
		if (leftButtonDrawable != null) {
			leftButton = leftButtonDrawable;
		}
		else {
			String leftButtonString = styleAttributes.getString(R.styleable.ActionBar_leftButtonText);
			if (leftButtonString != null) {
				leftButton = leftButtonString;
			}
		}
		// Recycled only after every attribute has been read, since a recycled TypedArray must not
		// be used again.
		styleAttributes.recycle();
	}
	
	public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
		onItemPressedListener = listener;
	}
	
	private void initActionBar() {
		rightButtons = new ArrayList<Object>();
		rightButtonWidths = new ArrayList<Integer>();

		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		// The factory is called with the drawable's real size, so the gradient runs from grey at
		// the top to black at the bottom over the bar's full height.
		pd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, Color.argb(255, 80, 80, 80), Color.BLACK, Shader.TileMode.MIRROR);
			}
		});
		this.setBackgroundDrawable(pd);
		
		// Sizes are given for 160 dpi and scaled by vertical density: at 240 ydpi the scale is
		// 1.5, giving a 72 px bar, 12 px padding and 18 px button text.
		double scale = getContext().getResources().getDisplayMetrics().ydpi / 160.0;

		height = (int)(48 * scale);
		paddingThickness = (int)(8 * scale);
		textSize = (int)(12 * scale);
	}
	
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		
		Paint lineColor = new Paint();
		lineColor.setColor(Color.argb(255, 80, 80, 80));		
		canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, lineColor);		

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(textColor);

		Rect textBounds = new Rect();

		if (leftButton != null) {
			if (leftButton instanceof Drawable) {
				leftButtonWidth = height;
				Drawable d = (Drawable)leftButton;
				// A drawable left button fills a height-by-height square, inset by the padding on
				// every side.
				d.setBounds(new Rect(paddingThickness,  paddingThickness, height - paddingThickness, height - paddingThickness));
				d.draw(canvas);
			}
			else if (leftButton instanceof String) {
				String text = (String)leftButton;
				p.setTextSize(textSize);
				p.getTextBounds(text, 0, text.length(), textBounds);
				// Text buttons are at least as wide as the bar is tall: at scale 1 (height 48,
				// padding 8) a 20 px label gives max(36, 48) = 48 and is centred with a 14 px
				// offset.
				leftButtonWidth = Math.max(textBounds.width() + paddingThickness * 2, height);		
				
				int textOffset = (leftButtonWidth - textBounds.width()) / 2;
				// The baseline sits half the ascent below the vertical middle; ascent is negative,
				// so with height 72 and ascent -27 the baseline is at 49.5, which centres the
				// glyphs.
				canvas.drawText(text, textOffset, height / 2 - p.ascent() / 2, p);
			}
			else {
				leftButtonWidth = 0;
			}

			canvas.drawLine(leftButtonWidth, 0, leftButtonWidth, getHeight(), lineColor);
		}

		// The title uses twice the button text size.
		p.setTextSize(textSize * 2);

		// A bar with no title yet draws none.
		if (text != null) {
			if (leftJustifyText) {
				canvas.drawText(text, leftButtonWidth + paddingThickness, height / 2 - p.ascent() / 2, p);
			}
			else {
				p.getTextBounds(text, 0, text.length(), textBounds);
				// Centred on the full view width, without regard to the left button.
				canvas.drawText(text, (this.getWidth() - textBounds.width()) / 2, height / 2 - p.ascent() / 2, p);
			}
		}
		
		// Right buttons are placed from the right edge leftwards by walking the list from its end,
		// and each width is stored for onTouchEvent.
		int x = this.getWidth();
		for (int i = rightButtons.size() - 1; i >= 0; i--) {
			Object button = rightButtons.get(i);
			if (button instanceof Drawable) {
				rightButtonWidths.set(i, height);
				x -= height;
				Drawable d = (Drawable)button;
				d.setBounds(new Rect(paddingThickness + x, paddingThickness, height + x - paddingThickness, height - paddingThickness));
				d.draw(canvas);
			}
			else if (button instanceof String) {
				String text = (String)button;
				p.setTextSize(textSize);
				p.getTextBounds(text, 0, text.length(), textBounds);
				int buttonWidth = Math.max(textBounds.width() + paddingThickness * 2, height);
				rightButtonWidths.set(i, buttonWidth);
				x -= buttonWidth;
				
				int textOffset = (buttonWidth - textBounds.width()) / 2;
				canvas.drawText(text, x + textOffset, height / 2 - p.ascent() / 2, p);				
			}
			else {
				rightButtonWidths.add(0);
			}
			
			canvas.drawLine(x, 0, x, getHeight(), lineColor);
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int measureSpec) {
		int mode = View.MeasureSpec.getMode(measureSpec);
		int size = View.MeasureSpec.getSize(measureSpec);
	
		// Any mode but UNSPECIFIED takes the offered width in full; UNSPECIFIED falls back to 100
		// px.
		return mode == View.MeasureSpec.UNSPECIFIED ? 100 : size;
	}
	
	private int measureHeight(int measureSpec) {
		// The height spec is ignored; the bar is always its density-scaled height.
		return height;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch counts as a press; returning true for every event keeps the
		// whole gesture in this view.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			int rightButtonIndex = rightButtons.size();
			int x = this.getWidth();
			// Walks left from the right edge, subtracting the stored widths, until x is no longer
			// right of the touch. The index then names the button under it; a touch left of every
			// right button names none.
			for (; x > event.getX() && rightButtonIndex > 0; x -= rightButtonWidths.get(rightButtonIndex)) {
				rightButtonIndex--;
			}
			if (x > event.getX()) {
				rightButtonIndex = -1;
			}
			
			// The left button is tested first and wins over any right-button hit.
			if (event.getX() < leftButtonWidth && leftButton != null) {
				if (onItemPressedListener != null) {
					onItemPressedListener.onItemPressed(this, -1);
				}				
			}
			else {
				if (rightButtonIndex >= 0 && onItemPressedListener != null) {
					onItemPressedListener.onItemPressed(this, rightButtonIndex);
				}
			}
		}
		return true;
	}
	
	public void setLeftButton(Object btn) {
		leftButton = btn;
		// The width stays 0 until the next draw measures the new button.
		leftButtonWidth = 0;
		invalidate();
	}
	
	public void addRightButton(Object btn) {
		rightButtons.add(btn);
		rightButtonWidths.add(0);
		invalidate();
	}
	
	public void setRightButton(Object btn, int index) {
		// The index must already exist, because ArrayList.set throws IndexOutOfBoundsException
		// otherwise.
		rightButtons.set(index, btn);
		rightButtonWidths.set(index, 0);
		invalidate();
	}
}
