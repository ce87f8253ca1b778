/*
 * Shows a grid of hidden-value tiles as a mission reward. The user taps one tile, its value is
 * added to the dictionary score, the mission is recorded as done in preferences, and then every
 * other tile is revealed. For the daily mission, onCreate first starts a one-word test in
 * test_activity. onResume then builds the grid only if WordSession reports a correct answer;
 * otherwise it records the day and closes. Grid values are an arithmetic sequence from the
 * intent's startval and step, with special1 and special2 placed into two cells before a random
 * shuffle, and tile ids encode grid positions so one shared listener maps a tapped button back to
 * grid[x][y].
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;
import app.dict.AppUtils;

public class mission_activity extends Activity {
	
	private AdView adView = null;

    // grid dimensions
    private int rowCount = 7;
    private int columnCount = 4;
    /**
     * Text size for the tiles. It stays 3 until onStart loads the font_size preference, and the
     * picked tile is drawn 2 larger.
     */
    private float fontSize = 3.f;
    
    private String title = null;
    /**
     * These are copied from the intent extras startval, step, special1 and special2 in onCreate,
     * and shuffleGrid fills the grid from them.
     */
    private int startValue = 0;
    private int step = 0;
    private int special1 = 0; // placed in the first two cells before shuffling
    private int special2 = 0;
    /**
     * testLaunched stays true while the one-word test started from onCreate is pending. resumed
     * turns true after the first onResume, so onResume can tell a return from the test apart from
     * the initial resume.
     */
    private boolean testLaunched = false;
    private boolean resumed = false;

    // cell values, indexed [column][row]
    private int[][]       grid;
    private TileClickListener tileListener;
    private TableLayout   tableLayout;
    /**
     * Set on the first tile click and cleared nowhere in this class, so each grid accepts a single
     * pick and the delayed reveal is scheduled only once.
     */
    private boolean        clickLocked = false;

   /**
    * Builds one covered tile with no text; revealTile or resetTiles writes its value later.
    */
   private View createTile(int x, int y) {
      Context ctx = tableLayout.getContext();
      Button b = new Button(ctx);
      b.setBackgroundResource(R.drawable.widgetbk_bg);
      
      // the id encodes the tile position: column * 100 + row
      b.setId(x*100+y);
      // All tiles share one listener, which recovers the position from the id: x=2, y=5 gives id
      // 205, split back as 205/100=2 and 205%100=5. This decoding holds only while rowCount stays
      // below 100.
      b.setOnClickListener(tileListener );
        
      b.setTextSize(fontSize);
      b.setTransformationMethod(null);
      AppUtils.applyTypeface(this, false, b);
      
      return b;
    }

   /**
    * Builds row y with one tile per column. In a 5-row by 3-column grid, 15 cells is odd, so cell
    * (2,4) gets no tile and 14 tiles are shown.
    */
   private TableRow createRow(int y) {
      TableRow  row = new TableRow(tableLayout.getContext());
      row.setHorizontalGravity(Gravity.CENTER);
      android.widget.TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
      for (int x=0; x < columnCount; x++) {
          // with an odd cell count the last cell stays empty
          if(!(y+1 == rowCount && x+1 == columnCount && (rowCount*columnCount)%2 == 1))
            row.addView(createTile(x, y), layoutParams);

     }
     return row;
   }
   

    /**
     * Creates the listener, clears the table, allocates grid as [columnCount][rowCount], adds one
     * row per y and fills values with shuffleGrid. Values can be filled after the rows are built
     * because tiles read grid only when revealed. It is called from onCreate when no test was
     * launched, or from onResume after a correct test answer.
     */
    private void  buildGrid() {

     tileListener = new TileClickListener();
     tableLayout = (TableLayout) findViewById( R.id.MyTableLayout);

     this.grid = new int[columnCount][rowCount];

     tableLayout.removeAllViews();
     TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
     for (int y=0; y < rowCount; y++) {
          final TableRow row = createRow(y);
          tableLayout.addView(row,layoutParams);
     }
     shuffleGrid();
    }

    /**
     * Shared click handler for every tile. It reads grid and tableLayout from the activity, so
     * buildGrid must have run first.
     */
    class TileClickListener implements View.OnClickListener {

        // reveal the values of all other tiles
        // and disable further clicks
        private void   resetTiles(Button newTile ) {
            for (int y = 0; y < rowCount; y++) {
               // get the current row
               TableRow row = (TableRow) tableLayout.getChildAt(y);
               for (int x=0; x < columnCount; x++) {
                   final Button tile = (Button) row.getChildAt(x);
                   // The clicked tile is skipped so it keeps the larger font and color set by
                   // revealTile.
                   if (tile != null && tile != newTile) {
                      tile.setBackgroundResource(   R.drawable.widget_bg);
                      tile.setText( String.valueOf( (grid[x][y]  ) ) );
                      tile.setTextSize(fontSize);
                   }
                   // Listeners are removed from every tile, including the clicked one, so no later
                   // tap reaches onClick.
                   tile.setOnClickListener(null );
                }
             }
          }


       // reveal the clicked tile with a larger font in a different color,
       // add its value to the score and record the mission as done;
       // the other tiles are revealed shortly after
       @SuppressLint("NewApi")
    private void      revealTile(Button tile, int x, int y) {
          tile.setBackgroundResource(  R.drawable.widget_bg);
          tile.setText( String.valueOf( grid[x][y]   ) );
          tile.setTextSize(fontSize + 2.f);
          tile.setTextColor(Color.rgb(0x7F, 0x0D, 0x0D));
          // addScore updates the Dictionary singleton, which onDestroy persists with saveScore;
          // the score label is refreshed from getTotalScore right after.
          Dictionary.getInstance().addScore(grid[x][y]);
          ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
          
      	//save
          SharedPreferences pref = AppUtils.getPreferences(mission_activity.this);
          if(pref != null){
          	// For the daily mission only a timestamp is stored under mission_everyday. Any other
          	// title counts as a learning mission and is removed from the mission_finish_learn set.
          	if(title.equals(getString(R.string.mission_geteveryday))){
          		SharedPreferences.Editor edit = pref.edit();
          		edit.putLong("mission_everyday", System.currentTimeMillis());
      			edit.apply();
          	}else{
          		// The stored set is copied before remove, because Android does not allow the set
          		// returned by getStringSet to be modified. The key is deleted when the last title
          		// goes, and nothing is written if the title was not in the set.
          		Set<String> finis_set = new HashSet<String>(pref.getStringSet("mission_finish_learn", new HashSet<String>()));
          		if(finis_set.remove(title)){
            		SharedPreferences.Editor edit = pref.edit();
            		if(finis_set.size() != 0){
            			edit.putStringSet("mission_finish_learn", finis_set);
            		}else{
            			edit.remove("mission_finish_learn");
            		}
        			edit.apply();
                }
          	}
          }
          final Button fbtile = tile;
          final TileClickListener listener = this;
          // onClick runs on the UI thread, so this Handler posts to the main looper and resetTiles
          // may touch views after the 300 ms delay.
          new Handler().postDelayed(new Runnable() {
              public void run() {
            	  listener.resetTiles(fbtile);
              }
          }, 300);
       }


       @Override
       public void  onClick(View view) {
           // Only the first tap counts; taps arriving before resetTiles clears the listeners are
           // ignored.
           if (clickLocked) {
               return;
           }
           clickLocked = true;

           int viewId = view.getId();
           // Reverses the id from createTile: the hundreds part is the column, the remainder is
           // the row.
           int v1 = viewId / 100;
           int v2 = viewId % 100;
           final int x = v1;
           final int y = v2;
           
           Button clicked = (Button) view;
           revealTile( clicked, x, y);
           
       }
   }

  /**
   * Fills column by column. With the defaults startval 5, step 1 and 7 rows, column 0 holds 5..11,
   * column 1 holds 12..18, and so on up to 32. Cells (0,0) and (0,1) are then overwritten with
   * special1 and special2 (50 and 60 by default), dropping 5 and 6.
   */
  private void  shuffleGrid() {
	  try{
	   Random r = new Random();
	   int number = startValue;
     for (int x=0; x < columnCount; x++) {
        for (int y=0; y < rowCount; y++) {
           grid[x][y] = number;
           number+=step;
        }
     }
     grid[0][0] = special1;
     grid[0][1] = special2;

    // Each cell is swapped once with a random cell. A swap is skipped when it targets itself or,
    // in an odd-sized grid, touches the untiled last cell, so the value held there never moves
    // onto a visible tile.
    for (int x=0; x < columnCount; x++) {
        for (int y=0; y < rowCount; y++) {
            int xSwap = r.nextInt(columnCount); //random loc
            int ySwap = r.nextInt(rowCount);
            if ( (x!= xSwap || y!=ySwap) && (x+1!=columnCount || y+1!=rowCount || ((rowCount*columnCount)%2)!=1) && (xSwap+1!=columnCount || ySwap+1!=rowCount || ((rowCount*columnCount)%2)!=1) )  {
               int tmp = grid[x][y];
               grid[x][y] = grid[xSwap][ySwap];
               grid[xSwap][ySwap] = tmp;
            }
        }
     }
	  }catch (Exception e) {
    }
  }

  /*自定义返回按钮*/
  private void onBackClicked(View v){
	  this.finish();
  }

  /*屏幕方向*/
  private void updateLayoutForOrientation(final int orientation) {

    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // Configure the title bar based on the orientation.
    if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
    } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
    }
    
	// With network available the banner is rebuilt: any existing AdView is detached and destroyed
	// first, so repeated orientation changes do not stack banners. When isUnlockedA is true the ad
	// container is hidden and no banner is created. Exceptions here are caught and ignored.
	try{
        if(AppUtils.isNetworkAvailable(this)){
            	LinearLayout rlayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            	
            	if(adView != null){
            		if(rlayout != null)
            			rlayout.removeView(adView);
            		adView.removeAllViews();
            		adView.destroy();
            		adView = null;
            	}
            	
                if(AppUtils.isUnlockedA(this)){
                	rlayout.setVisibility(View.GONE);
                }else{
                	if(AppUtils.isNetworkAvailable(this)){
                		adView = new AdView(this);
                	}
                }
                	
            	if(adView != null && rlayout != null){
            	    // Configure the banner and load a request.
            	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
                	adView.setAdSize(AdSize.BANNER);
                	rlayout.addView(adView);
                	AdRequest adRequest = new AdRequest.Builder().build();
                	adView.loadAd(adRequest);
            	}
            }
    
    }catch(Exception e){
    }

  }

  /**
   * Re-applies the layout only for landscape or portrait; other orientation values leave it
   * unchanged.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    final int orientation = newConfig.orientation;
    if (Configuration.ORIENTATION_LANDSCAPE == orientation
            || Configuration.ORIENTATION_PORTRAIT == orientation) {
      updateLayoutForOrientation(orientation);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must be called before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.memory_test);
    // The window goes fullscreen only when isUnlockedA is false.
    if(!AppUtils.isUnlockedA(this))
    	getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Dictionary.getInstance().init(this, null);
    
	Intent ch_intent = getIntent();
	title = ch_intent.getStringExtra("title");
	// Defaults when an extra is absent: startval 5, step 1, special1 50, special2 60.
	this.startValue = ch_intent.getIntExtra("startval", 5);
	this.step = ch_intent.getIntExtra("step", 1);
	this.special1 = ch_intent.getIntExtra("special1", 50);
	this.special2 = ch_intent.getIntExtra("special2", 60);
	
	mission_activity acti = this;
	View btYes = findViewById(R.id.ivBack2Main);
    btYes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          acti.onBackClicked(v);
        }
      });
    
    ((TextView)findViewById(R.id.tvTestTitle)).setText(title);
    // The layout carries quiz counters, chronometer, hint and menu controls that this screen does
    // not use, so they are hidden.
    findViewById(R.id.ivHint).setVisibility(View.GONE);

    findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
	findViewById(R.id.tvCorrect).setVisibility(View.GONE);
	findViewById(R.id.tvAcross).setVisibility(View.GONE);

	findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
	findViewById(R.id.ivCorrect).setVisibility(View.GONE);
	findViewById(R.id.ivAcross).setVisibility(View.GONE);
    
    findViewById(R.id.ivChronometer).setVisibility(View.GONE);
    findViewById(R.id.crChronometer).setVisibility(View.GONE);
    findViewById(R.id.ivCrow).setVisibility(View.GONE);
    
    View mainTest = findViewById(R.id.ttb_second_frame);
    if(mainTest != null){
	    mainTest.setVisibility(View.GONE);
    }
    View menuTest = findViewById(R.id.ivMenu);
    if(menuTest != null){
    	menuTest.setVisibility(View.GONE);
    }
    
    resumed = false;
    testLaunched = false;

    // For the daily mission, filters and level mask are reset, words are picked by
    // eMinusScoreWord, and a random session seeded with the current time is started. If it holds
    // words, test_activity is launched for a single word. With no words or an empty session, no
    // test runs and the grid is built directly.
    if(title.equals(getString(R.string.mission_geteveryday))){
	    WordSession.getInstance().resetLevelMask();
	    WordSession.getInstance().resetFilters();

	    WordSession.getInstance().setSelectMode(WordSession.SelectMode.eMinusScoreWord);
	    if(!WordSession.getInstance().isWordsEmpty()){
	        WordSession.getInstance().startRandomSession(System.currentTimeMillis());
	    	if(!WordSession.getInstance().isSessionEmpty()){
	        	//load
	        	SharedPreferences pref = AppUtils.getPreferences(this);
	        	if(pref != null){
	        		int ilimit = pref.getInt("test_timelimit", 200); //时间有限吧, 单位是秒
	        		// A stored limit of 200 seconds becomes (200+1)*1000 = 201000 ms.
	        		WordSession.getInstance().setLastTime((ilimit+1)*1000);
	        	}
	        	
	    		Intent intent = new Intent(this, test_activity.class); //to create a Intent object
	    		intent.putExtra("mission_one_test", true);
	    		AppUtils.testItemCount = 1; //单词数	
	        	startActivity(intent);
	        	testLaunched = true;
	    	}
	    }
    }
    
    // When a test was launched, building the grid waits for onResume and the test result.
    if(!testLaunched)
    	buildGrid();
  }

  @Override
  public void onDestroy() {
	  // Persists the score gathered by revealTile before teardown, then detaches and destroys the
	  // banner.
	  Dictionary.getInstance().saveScore();
	  if(adView != null){
	    	LinearLayout rlayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	    	if(rlayout != null)
	    		rlayout.removeView(adView);
	    	adView.removeAllViews();
			adView.destroy();
			adView = null;
	 }
	 super.onDestroy();
  }

  @Override
  public void onPause() {
      // The banner is paused and resumed with the activity.
      if (adView != null) {
    		  adView.pause();
      }
      super.onPause();
  }

  @Override
  public void onResume() {
      super.onResume();
      if (adView != null) {
    		  adView.resume();
      }
      // 从测试界面返回时：答对则显示格子，否则直接关闭退出
      if(testLaunched && resumed){
    	  // A correct answer builds the grid and clears testLaunched so later resumes skip this
    	  // branch. Otherwise the daily mission is still stamped in mission_everyday and the
    	  // screen closes.
    	  if(WordSession.getInstance().correctCount > 0){
    		  buildGrid();
    		  testLaunched = false;
          }else{
	    	  if(title.equals(getString(R.string.mission_geteveryday))){
	    		  SharedPreferences.Editor edit = AppUtils.editPreferences(mission_activity.this);
	    		  edit.putLong("mission_everyday", System.currentTimeMillis());
	    		  edit.apply();
	    	  }
	    	  this.finish();
          }
      }
      // Set after the check, so the first resume following onCreate never enters it.
      resumed = true;
  }
  
  @Override
  public void onStart() {
      super.onStart();
      // adjust display to current orientation.
      final int orientation = getResources().getConfiguration().orientation;
      updateLayoutForOrientation(orientation);
      
		SharedPreferences pref = AppUtils.getPreferences(this);
		if(pref != null){
			fontSize = (float)pref.getInt("font_size", AppUtils.defaultPadding);
			WordSession.getInstance().userInputMode = pref.getBoolean("user_priority", true);
		}
		
		TextView scoret = (TextView)findViewById(R.id.tvScore);
		scoret.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    	AppUtils.applyTypeface(this, false, scoret);
  }
}
