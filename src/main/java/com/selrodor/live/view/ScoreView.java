/*
 * Shows an integer score as a fixed row of single-character TextViews, padded with leading zeros.
 * Construction inflates one view per digit from a layout resource and derives the largest showable
 * value from the digit count. setScore keeps the raw value but clamps what it draws to that
 * largest value.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrodor.live.R;

public class ScoreView extends LinearLayout
{
	/**
	 * Stays at four when no attributes are given, and four is also the fallback when the size
	 * attribute is absent.
	 */
	private int digitCount = 4;

	/**
	 * Largest number the row can show, made of all nines; it is zero until setup builds it.
	 */
	private int maxScore;

	private int score;

	private TextView[] digitViews;

	public ScoreView(Context context)
	{
		super(context);
		setup(context, null);
	}

	public ScoreView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context, attrs);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setup(context, attrs);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		setup(context, attrs);
	}

	/**
	 * Every constructor calls this. It reads the digit count and the per-digit layout from the
	 * ScoreView styleable attributes, then builds the row.
	 */
	private void setup(Context context, AttributeSet attrs)
	{
		int digitLayout = R.layout.cue_view_score_view_game;

		if (attrs != null)
		{
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScoreView);
			this.digitCount = typedArray.getInteger(R.styleable.ScoreView_size, 4);
			digitLayout = typedArray.getResourceId(R.styleable.ScoreView_layout, digitLayout);
			typedArray.recycle();
		}

		setOrientation(HORIZONTAL);

		digitViews = new TextView[digitCount];

		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < digitCount; i++)
		{
			// attachToRoot is false, so addView below attaches each inflated view exactly once;
			// each layout root must be a TextView for the cast.
			View v = inflater.inflate(digitLayout, this, false);
			addView(v);
			// Appends a nine per digit, so four digits give 9, 99, 999, then 9999.
			maxScore = maxScore * 10 + 9;
			digitViews[i] = (TextView) v;
		}

		setScore(0);
	}

	public int getScore()
	{
		return this.score;
	}

	public void setScore(int score)
	{
		// The unclamped value is stored, so getScore can return more than the row shows.
		this.score = score;
		if (score > maxScore)
			score = maxScore;

		String scoreString = Integer.toString(score);
		int len = scoreString.length();
		// With four digits and a score of 37, the string has length 2, so the first two views get
		// '0' and the others get '3' and '7'.
		int leadZeroes = digitCount - len;

		char c;
		for (int i = 0; i < digitCount; i++)
		{
			if (i >= leadZeroes)
			{
				c = scoreString.charAt(i - leadZeroes);
			}
			else
			{
				c = '0';
			}

			digitViews[i].setText(Character.toString(c));
		}
	}
}
