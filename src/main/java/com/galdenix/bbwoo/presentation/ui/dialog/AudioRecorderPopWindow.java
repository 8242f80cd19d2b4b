/*
 * Recording indicator shown as a centred, non-cancelable DialogPlus without a background, holding
 * a level icon and a mm:ss timer that callers update while recording. create() builds it and binds
 * both views before returning, so the setters can be called on the returned object at once.
 */
package com.galdenix.bbwoo.presentation.ui.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class AudioRecorderPopWindow extends DialogPlus{
	public AudioRecorderPopWindow(Builder builder) {
		super(builder);
	}
	
	private void init(){
		this.progressIcon = (ImageView) findViewById(R.id.audio_rec_progress);
		this.timerView = (TextView) findViewById(R.id.audio_rec_timer);
	}
	private ImageView progressIcon;
	private TextView timerView;
	
	public void setProgressLevel(double level){
		// Maps a 0 to 100 value onto drawable levels 3000 to 9000: 0 gives 3000, 50 gives 6000 and
		// 100 gives 9000.
		this.progressIcon.getDrawable().setLevel((int)(3000 + 6000 * level / 100.00));
	}
	
	/**
	 * Reads only the minute and second fields of the instant in the default calendar, so whole
	 * hours are dropped; in a zone whose offset is a whole number of hours, 75000 gives 01:15 and
	 * 3725000 gives 02:05.
	 */
	public void setTimerText(long milSeconds){
		Calendar cale = Calendar.getInstance();  
		cale.setTime(new Date(milSeconds)); 
		double minute = cale.get(Calendar.MINUTE);  
		double second = cale.get(Calendar.SECOND);
		DecimalFormat dcmFmt=new DecimalFormat("00");
		timerView.setText(dcmFmt.format(minute) + ":" + dcmFmt.format(second));
	}
	public static AudioRecorderPopWindow create(Context context){
		return (AudioRecorderPopWindow) new AudioRecorderPopBuilder(context)
		.setCancelable(false)
		.setHasBackground(false)
		.setContentHolder(new ViewHolder(R.layout.l_recoder_dialog))
		.setGravity(Gravity.CENTER)
		.create();
	}
	
	private static class AudioRecorderPopBuilder extends Builder {
		public AudioRecorderPopBuilder(Context context) {
			super(context);
		}

		@Override
		public DialogPlus create() {
			AudioRecorderPopWindow recorderPopWindow = new AudioRecorderPopWindow(this);
			recorderPopWindow.init();
			return recorderPopWindow;
		}

	}

}
