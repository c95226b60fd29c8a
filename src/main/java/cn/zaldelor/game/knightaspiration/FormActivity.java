/*
 * Builds a form screen at run time from the extras that GameActivity.openForm puts in the Intent:
 * counts, then viewN and textN for each field. An OK button and a cancel button sit at the top
 * right, and the fields are stacked below them through chained view ids. OK passes this activity
 * to the form window held in GameMainLogic, whose formCallback reads the fields through get; a
 * non-null result is shown in an alert and keeps the form open, while null closes it. Cancel
 * clears the stored form window and closes.
 */
package cn.zaldelor.game.knightaspiration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldelor.window.IWindow;

/**
 * 表单Activity
 */
public class FormActivity extends Activity
{
	private int WC= ViewGroup.LayoutParams.WRAP_CONTENT;
	private int FR= ViewGroup.LayoutParams.FILL_PARENT;

	private RelativeLayout formLayout;
	private static final int OK_ID = 1;
	private Intent intent;
	private Bundle bundle;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final int screenWidth;
		{
			screenWidth=this.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		}
		formLayout= new RelativeLayout(this);
		setContentView(formLayout);
		{
			Button button= new Button(this);
			button.setText(GameMainLogic.getString(2));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WC,WC);
			// Both buttons take a quarter of the screen width; OK is pinned to the right edge and
			// cancel is placed to its left by OK's id.
			params.width= screenWidth/4;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			button.setLayoutParams(params);
			formLayout.addView(button);
			button.setId(OK_ID);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						IWindow win= GameMainLogic.getInstance().getFormWindow();
						String ret= win.formCallback(FormActivity.this);
						if (ret != null)
						{
							AlertDialog dialog= new AlertDialog.Builder(FormActivity.this).create();
							MyClick mc= new MyClick();
							dialog.setIcon(R.drawable.alert);
							dialog.setTitle(GameMainLogic.getString(5));
							dialog.setButton(GameMainLogic.getString(2), mc);
							dialog.setMessage(ret);
							dialog.show();
						} else
						{
							FormActivity.this.finish();
						}
					} catch (Exception e)
					{
					}
				}
			});
			button= new Button(this);
			button.setText(GameMainLogic.getString(4));
			// Cancel takes id 0, one below OK's id 1, so field ids, which start at 2, never clash
			// with either button.
			button.setId(OK_ID-1);
			params = new RelativeLayout.LayoutParams(WC,WC);
			params.addRule(RelativeLayout.LEFT_OF,OK_ID);
			params.width= screenWidth/4;
			button.setLayoutParams(params);
			formLayout.addView(button);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try
					{
						// Releases the window that openForm registered before the screen closes.
						GameMainLogic.getInstance().setFormWindow(null);
						FormActivity.this.finish();
					} catch (Exception e)
					{
					}
				}
			});
		}
		intent= getIntent();
		bundle= intent.getExtras();
		{
			// A missing counts key reads as 0 and no fields are added; the extras bundle itself
			// must be present.
			int counts= bundle.getInt("counts");
			for (int i= 0; i < counts; i++)
			{
				switch (bundle.getInt("view"+i))
				{
				case 0:				
					TextView textView= new TextView(this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FR,WC);
					// Field i gets id i+2 and sits below id i+1, so field 0 lies under the OK
					// button (id 1) and field 1 under field 0; get(index) relies on the same i+2
					// rule.
					params.addRule(RelativeLayout.BELOW,i+1);
					textView.setLayoutParams(params);
					textView.setText(bundle.getString("text"+i));
					textView.setTextColor(Color.WHITE);
					textView.setId(i+1+1);
					formLayout.addView(textView);
					break;
				case 1:
					EditText editText= new EditText(this);
					params = new RelativeLayout.LayoutParams(FR,WC);
					params.addRule(RelativeLayout.BELOW,i+1);
					// Edit fields are two thirds of the screen wide; a view type other than 0, 1
					// or 2 adds no view.
					params.width= screenWidth*2/3;
					editText.setLayoutParams(params);
					editText.setId(i+1+1);
					editText.setText(bundle.getString("text"+i));
					formLayout.addView(editText);
					break;
				case 2:
					editText= new EditText(this);
					params = new RelativeLayout.LayoutParams(FR,WC);
					params.addRule(RelativeLayout.BELOW,i+1);
					params.width= screenWidth*2/3;
					editText.setLayoutParams(params);
					// Accepts digits only, with no sign and with a decimal point allowed.
					editText.setKeyListener(new DigitsKeyListener(false, true)); 
					editText.setText(bundle.getString("text"+i));
					formLayout.addView(editText);
					editText.setId(i+1+1);
					break;
				}
			}
		}
	}

	private class MyClick implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			}
		}
	}

	public View get(int index)
	{
		// Maps a field index to its view id, e.g. index 0 to id 2; returns null when no view has
		// that id.
		return findViewById(index+1+1);
	}
}
