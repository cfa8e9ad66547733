/*
 * Runs a countdown timer whose length the user types as minutes:seconds:milliseconds, while
 * showing elapsed time since the start. Start or Loop parse the input into a CountDownTimer and
 * post a Runnable that repeatedly writes the elapsed time to the screen. When the countdown ends,
 * the target time is shown and a sound plays. In loop mode the state is reset and Start is
 * re-clicked in code; otherwise Stop is clicked to cancel everything and re-enable the buttons. On
 * first launch, a chain of five one-time guide overlays points at the input, the display and each
 * button in turn.
 */
package com.eldavo.mstimer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class MainActivity extends ActionBarActivity {
 
	private static final String BAD_TIME_FORMAT = "Please provide a correct time e.g : 0:1:888";
	// uptime at which the start button was hit
    private long startTime = 0L; 
    private Handler customHandler = new Handler();
    /**
     * Milliseconds since startTime, refreshed on each display pass.
     */
    long timeInMs = 0L;
    long timeSwapBuff = 0L;
    /**
     * Total shown on screen: timeSwapBuff plus timeInMs.
     */
    long updatedTime = 0L;
    int secs;
    int mins;
    int ms;
    String[] timeParts;
    /**
     * Countdown length in milliseconds, computed from the three parsed input fields.
     */
    int  total;
    MediaPlayer mp;
    CountDownTimer timer;
    /**
     * While true, each finished countdown starts the next one.
     */
    boolean isLooping= false;
    /**
     * Guards onFinish, so no sound plays or time is shown once the timer counts as stopped.
     */
    boolean isStop = true;
    
    private EditText timeInput;
    private TextView timerTextView;
    private Button startButton;
    private Button stopButton;
    private Button loopButton;
    
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); 

        inputTimeShowcase();
     
        timerTextView = (TextView) findViewById(R.id.timerTextVal);
        startButton = (Button) findViewById(R.id.startButton); 
        stopButton = (Button) findViewById(R.id.stopButton);
        loopButton = (Button) findViewById(R.id.loopButton);
        
        timeInput = (EditText) findViewById(R.id.editTimeInput);
        
        // One player is created here and reused for every expiry; onDestroy releases it.
        mp = MediaPlayer.create(this, R.raw.timer_expire);
        
        startButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {  
            	if(startCountDown()){
            		startButton.setEnabled(false);
    				loopButton.setEnabled(false);
    				isStop=false;
            		startTime = SystemClock.uptimeMillis();
            		// A zero delay starts the display loop at once; the Runnable re-posts itself
            		// until removeCallbacks is called.
            		customHandler.postDelayed(updateTimerThread, 0); 
            	} else{
            		isStop = true;
            		CharSequence text = BAD_TIME_FORMAT;
            		int duration = Toast.LENGTH_SHORT;
            		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            		toast.show();
            	}
        	    
            }
        }); 
        
        stopButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) { 
            	// Halts the stopwatch display and cancels the running countdown.
            	customHandler.removeCallbacks(updateTimerThread);
            	if(timer != null){
            		timer.cancel();
            	}
            	timeInMs = 0L;
            	timeSwapBuff = 0L;
            	updatedTime = 0L;
            	isLooping = false;
            	isStop = true;
            	startButton.setEnabled(true);
            	loopButton.setEnabled(true);
            } 
        }); 
        
        loopButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) { 
            	// Set before starting so onFinish of the new timer sees loop mode; doLoopCountDown
            	// clears it again if the input is rejected.
            	isLooping = true;
            	isStop=false;
            	if(doLoopCountDown()){
            		loopButton.setEnabled(false);
            		startButton.setEnabled(false);
            	}
            } 
        });
		
    }
    
    @Override
    protected void onDestroy() {
    	// Closing the screen acts like pressing Stop, then frees the sound player.
    	stopButton.callOnClick();
    	// Stop runs first and cancels the countdown, so onFinish cannot call into the player after
    	// it is released.
    	mp.release();
    	super.onDestroy();
    }
    
    private Runnable updateTimerThread = new Runnable() { 

        public void run() { 

        	// For example, 65123 ms elapsed gives secs 65, then mins 1, secs 5 and ms 123, shown
        	// as "1:05:123".
        	timeInMs = SystemClock.uptimeMillis() - startTime; 

        	updatedTime = timeSwapBuff + timeInMs; 

        	secs = (int) (updatedTime / 1000);
        	mins = secs / 60;
        	secs = secs % 60;
        	ms = (int) (updatedTime % 1000);

        	timerTextView.setText("" + mins + ":" + String.format("%02d", secs) + ":" 
        			+ String.format("%03d", ms));

        	// Re-posting with no delay redraws as often as the main thread allows.
        	customHandler.postDelayed(this, 0);         }
    };
	
	public boolean doLoopCountDown(){
		// Same steps as the Start listener, but this one returns the result and leaves disabling
		// the buttons to its caller.
		if(startCountDown()){
			isStop=false;
    		startTime = SystemClock.uptimeMillis();
    		customHandler.postDelayed(updateTimerThread, 0);
    		return true;
    	} else{
    		isStop = true;
    		// Clears loop mode so a rejected input does not leave the timer looping.
    		isLooping = false;
    		CharSequence text = BAD_TIME_FORMAT;
    		int duration = Toast.LENGTH_SHORT;
    		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
    		toast.show();
    		return false;
    	}
		
	}

	/**
	 * @return true if the input time was valid and the countdown started
	 */
	public boolean startCountDown() {
		boolean isCorrectTime = false;
		// Empty input splits into one part, so it fails the length check below.
		timeParts = timeInput.getText().toString().split(":");
		// Exactly three fields are required; "1:30" is rejected and the caller shows the format
		// toast.
		if(timeParts.length==3){
			// These are final so the anonymous timer below can show the entered values in
			// onFinish.
			final int minutes;
            final int seconds;
            final int milli;
            try {
            	minutes = Integer.valueOf(timeParts[0]); 
            	seconds = Integer.valueOf(timeParts[1]);
            	milli = Integer.valueOf(timeParts[2]);
            } catch (NumberFormatException e) {
            	// Returns before any timer is created, so the previous timer field is left
            	// unchanged.
            	return false;
            }
    		// For "0:1:888", this gives 0 + 1000 + 888 = 1888 ms.
    		total = (minutes*60*1000)+(seconds*1000)+(milli);
    		// The tick interval is 1 ms, but onTick does nothing; only onFinish matters.
    		timer = new CountDownTimer(total, 1) {
            public void onTick(long millisUntilFinished) {
            	// do nothing
            }
            public void onFinish() {
            	if(!isStop){
            		// Replaces the running display with the target time, e.g. "00:01:888" for
            		// input "0:1:888".
            		timerTextView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + ":" 
                			+ String.format("%03d", milli));
                	// If the previous expiry sound is still playing, it is rewound and restarted
                	// so every expiry begins the sound from the start.
                	if(mp.isPlaying()){
                		mp.pause();
                		mp.seekTo(0);
                		mp.start();
                	}
                	else{
                	mp.start();
                	}
                	if(isLooping){
                		// Stops the display loop and zeroes the counters before the next run
                		// re-posts it.
                		resetCountDown();
                		// callOnClick runs the listener even though Start is disabled; it
                		// re-parses the input and starts a new timer and display.
                		startButton.callOnClick();
                	}
            	}
            	
            	if(!isLooping){
            		// Ends a single run the same way a user pressing Stop would.
            		stopButton.callOnClick();
            	}
            }
         };
       timer.start();
       isCorrectTime = true;
		}
		return isCorrectTime;
	}
	
	public void resetCountDown(){
		customHandler.removeCallbacks(updateTimerThread);
		timeInMs = 0L;
    	timeSwapBuff = 0L;
    	updatedTime = 0L;
    	// Keeps the next run's onFinish active for the following loop cycle.
    	isStop = false;
	}
	
    public void inputTimeShowcase(){
    	// First link of the guide chain; each overlay's hide callback builds the next one.
    	ShowcaseView.Builder svBuilderEditTime = getEditTimeShowcaseViewBuilder();
        svBuilderEditTime.setShowcaseEventListener(new OnShowcaseEventListener() {
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				// Do nothing
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				// Hiding the input overlay moves on to the timer display overlay.
				timerShowcase();
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				// Do nothing
			}
		}).build();
    }
    
    public void timerShowcase(){
    	ShowcaseView.Builder svBuilderTimer = getTimerShowcaseViewBuilder();
        svBuilderTimer.setShowcaseEventListener(new OnShowcaseEventListener() {
			
    		public void onShowcaseViewShow(ShowcaseView showcaseView) {
    			// Do nothing
    		}
    		
    		public void onShowcaseViewHide(ShowcaseView showcaseView) {
    			// Hiding the display overlay moves on to the Start button overlay.
    			startButtonShowcase();
    		}
    		
    		public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
    			// Do nothing
    		}
    	}).build();
    }
    
    
    public void startButtonShowcase(){
    	ShowcaseView.Builder svBuilderStartButton = getStartButtonShowcaseViewBuilder();
        svBuilderStartButton.setShowcaseEventListener(new OnShowcaseEventListener() {
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				// Do nothing
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				// Hiding the Start overlay moves on to the Stop button overlay.
				stopButtonShowcase();
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				// Do nothing
			}
		}).build();
    }
    
    public void stopButtonShowcase(){
    	ShowcaseView.Builder svBuilderStopButton = getStopButtonShowcaseViewBuilder();
        svBuilderStopButton.setShowcaseEventListener(new OnShowcaseEventListener() {
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				// Do nothing
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				// Hiding the Stop overlay moves on to the last overlay, for Loop.
				loopButtonShowcase();
			}
			
			@Override
			public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
				// Do nothing
			}
		}).build();
    }
    
    public void loopButtonShowcase(){
    	ShowcaseView.Builder svBuilderLoopButton = getLoopButtonShowcaseViewBuilder();
        // The last link has no listener, so the chain ends here.
        svBuilderLoopButton.build();
    }

	private ShowcaseView.Builder getLoopButtonShowcaseViewBuilder() {
		ViewTarget target = new ViewTarget(R.id.loopButton, this);
        ShowcaseView.Builder svBuilderLoopButton = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(R.string.showcase_loop_title)
        .setContentText(R.string.showcase_loop_content)
        .setStyle(R.style.Showcase_deep_blue)
        .singleShot(5L);
		return svBuilderLoopButton;
	}
	
	private ShowcaseView.Builder getStopButtonShowcaseViewBuilder() {
		ViewTarget target = new ViewTarget(R.id.stopButton, this);
        ShowcaseView.Builder svBuilderStopButton = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(R.string.showcase_stop_title)
        .setContentText(R.string.showcase_stop_content)
        .setStyle(R.style.Showcase_deep_blue)
        .singleShot(4L);
		return svBuilderStopButton;
	}
	
	private ShowcaseView.Builder getStartButtonShowcaseViewBuilder() {
		ViewTarget target = new ViewTarget(R.id.startButton, this);
        ShowcaseView.Builder svBuilderStartButton = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(R.string.showcase_start_title)
        .setContentText(R.string.showcase_start_content)
        .setStyle(R.style.Showcase_deep_blue)
        .singleShot(3L);
		return svBuilderStartButton;
	}
	
	private ShowcaseView.Builder getTimerShowcaseViewBuilder() {
		ViewTarget target = new ViewTarget(R.id.timerTextVal, this);
        ShowcaseView.Builder svBuilderTimer = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(R.string.showcase_timer_title)
        .setContentText(R.string.showcase_timer_contet)
        .setStyle(R.style.Showcase_deep_blue)
        .singleShot(2L);
		return svBuilderTimer;
	}
	
	private ShowcaseView.Builder getEditTimeShowcaseViewBuilder() {
		ViewTarget target = new ViewTarget(R.id.editTimeInput, this);
        ShowcaseView.Builder svBuilderEditTime = new ShowcaseView.Builder(this, true)
        .setTarget(target)
        .setContentTitle(R.string.showcase_edit_time_title)
        .setContentText(R.string.showcase_edit_time_content)
        .setStyle(R.style.Showcase_deep_blue)
        .singleShot(1L);
		return svBuilderEditTime;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Consumes the settings item without doing anything.
			return true;
		}
		// Any other item is handled by the default menu handling.
		return super.onOptionsItemSelected(item);
	}
}
