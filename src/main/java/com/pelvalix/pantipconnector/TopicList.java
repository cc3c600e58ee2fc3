/*
 * Shows one forum, tag or club as a toolbar plus swipeable tabs backed by fragments, chosen from
 * the "url" intent extra. onCreate builds the toolbar and the pager adapter, and onResume fetches
 * the forum page once. That fetch refreshes the stored profile name and avatar and reloads the tag
 * and club tabs. Menu and context-menu choices post tag favorite or disabled changes through
 * TagFilterTask. Scroll callbacks from the observable lists slide the tab header up by up to the
 * toolbar height and show or hide the topic list's floating button.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicList extends AppCompatActivity implements ObservableScrollViewCallbacks {
		
    /**
     * Header that slides with scrolling; its translationY is the single state read by
     * isTopBarShown, isTopBarHidden, showTopBar and hideTopBar.
     */
    private View tabsView;
    private View toolBarView;

    private FirebaseAnalytics analytics;

    /**
     * Nested bundle written into the saved instance state under "Statekey", holding pageHtml as
     * "data0".
     */
    private Bundle savedState=null;

    int pageIndex;
    int pageCount;
	
	String title;
    String url = "";
    /**
     * Last fetched forum page; empty means onResume still has to fetch it, and a restored
     * non-empty value stops a repeat fetch.
     */
    String pageHtml = "";
	/**
	 * Topic type code passed to the topic list fragment; the filter menu sets "0" for all, "1"
	 * chat, "2" poll, "3" question, "4" review, "5" news and "6" shopping.
	 */
	String filterType = "0";
	
	/**
	 * Set once in onCreate from the url prefix; the adapter, menus, tabs and onResume all branch
	 * on these two flags.
	 */
	boolean isTag;
	boolean isClub;
    int currentTab;
    int scrollOffset;
		
    TagListFragment tagFragment;
    RecommendFragment recommendFragment;
    TopicListFragment topicListFragment;
    TrendFragment trendFragment;
    ClubListFragment clubFragment;

    TopicPagerAdapter pagerAdapter;
	
	ViewPager viewPager;
			
    ActionBar actionBar;
    ProgressBar progressBar;		
	ImageView iconView;
    TextView titleView;
    View actionBarView;

    /**
     * List scroll Y at which the current drag began moving the header; header offset is measured
     * from it and it is reset to 0 when the touch ends.
     */
    private int scrollBase;

    private AppCompatActivity activity;
	
	@Override
  	protected void onCreate(Bundle savedInstanceState) {
    
    // Runs before super.onCreate so the window is configured before the activity's content is
    // attached.
    getWindow().setFeatureInt(Window.FEATURE_ACTION_BAR, 0);
    
    super.onCreate(savedInstanceState);

    MainActivity.applyTheme(this);

    activity = this;

    analytics = FirebaseAnalytics.getInstance(this);
      
    // The layout is attached through the swipe-back wrapper; the custom listener is only installed
    // when a wrapper was returned.
    SwipeBack topicListSwipeBack = MyApplication.createSwipeBack(this, R.layout.activity_topic_list);

    if(topicListSwipeBack != null) {
      topicListSwipeBack.setOnInterceptMoveEventListener(new TopicListSwipeBackListener(this));
    }
      
    // Without a connection onCreate stops here, leaving the toolbar, adapter and title unset.
    if(!MainActivity.checkNetworkConnectionWithActivity(this)) {
      return;
    }
		
    progressBar = this.findViewById(R.id.progress);
		
		// A missing or empty url aborts setup after a toast, so nothing below runs and the pager
		// has no adapter.
		url = this.getIntent().getStringExtra("url");
		if(url == null || url.equals("")) {
			Toast.makeText(this, "No URL.", Toast.LENGTH_LONG).show();
			return;
		}

		// Anchored prefix checks: "/tag/x" sets isTag, "/club/x" sets isClub, and any other url is
		// treated as a forum.
		isTag = url.matches("^/tag/.*");
		isClub = url.matches("^/club/.*");

    tabsView = findViewById(R.id.tabs);
    toolBarView = findViewById(R.id.tool_bar);
		
		setSupportActionBar(((Toolbar) findViewById(R.id.tool_bar)));
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
        	ViewGroup.LayoutParams.MATCH_PARENT);

		// The custom title view is inflated against the toolbar for its layout params but not
		// attached; setCustomView attaches it next.
		actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_left, (ViewGroup)toolBarView, false);
		titleView = actionBarView.findViewById(R.id.title);
		iconView = actionBarView.findViewById(R.id.icon);
		actionBar.setCustomView(actionBarView, lp);

		// Clearing the toolbar's content insets lets the custom title view start at the left edge.
		Toolbar parent = (Toolbar)actionBarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

	    // An explicit "name" extra wins; clubs otherwise get their title later from ClubTitleTask,
	    // and forums use the third path segment, e.g. "/forum/abc_def" splits to ["", "forum",
	    // "abc_def"] and gives "abc def".
	    if(this.getIntent().hasExtra("name")) {
	      		title = this.getIntent().getStringExtra("name");
	    } else if(isClub) {
	      		(new ClubTitleTask()).execute();
	    } else {
	      		// For a club without "name", title stays null here until ClubTitleTask writes the
	      		// title view directly.
	      		title = url.split("/")[2].replace("_", " ");
	    }
     
		titleView.setText(title);
		setTitle(title);
    	titleView.setSelected(true);

      MyApplication.addTestDevices(false, title);
    	// Icon choice follows the same three cases; forums look up a drawable named "room_" plus
    	// the url's third segment.
    	int drawableResId;
    	if(isTag) {
    		drawableResId = R.drawable.room_tag;
    	} else if(isClub) {
    		drawableResId = R.drawable.room_club;
    	} else {
    		// getIdentifier returns 0 when no drawable has that name.
    		drawableResId = getResources().getIdentifier("com.pelvalix.pantipconnector:drawable/room_" + this.getIntent().getStringExtra("url").split("/")[2], null, null);	
    	}	
    	iconView.setImageResource(drawableResId);
    	iconView.setColorFilter(MainActivity.themeHighlightColor);

    	// The adapter constructor reads url, isTag and isClub, so it must be built after they are
    	// set and before url is rewritten below.
    	pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager());
    	viewPager = findViewById(R.id.pager);
    	viewPager.setAdapter(pagerAdapter);
    	
    	SlidingTabLayout tabs = findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
    	
    	tabs.setCustomTabColorizer(new TopicListTabColorizer(this));
    	tabs.setOnPageChangeListener(new PageChangeListener(this));
    	tabs.setViewPager(viewPager);

        // Brings the pages other than the current one in line with whether the header currently
        // sits at offset 0.
        updateOtherPages(isTopBarShown());

        // Tag and club pages hold a single topic list, so the tab strip is hidden.
        if(isClub || isTag) {
          tabs.setVisibility(View.GONE);
        }

    	// The rewrite happens after the adapter is built, so the fragments saw "/forum/all", while
    	// later requests and the new-topic intent use "/forum".
    	if(url.equals("/forum/all")) {
    		url = "/forum";
    	}
  	} 
	
	/**
	 * Checkable items reflect the stored settings, each defaulting to true when unset.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_topic_list, menu);
        menu.findItem(R.id.show_top_button).setChecked(MyApplication.settings.getBoolean("show_top_button", true));
        menu.findItem(R.id.auto_hide_top_bar ).setChecked(MyApplication.settings.getBoolean("auto_hide_top_bar", true));
        menu.findItem(R.id.show_cover_image ).setChecked(MyApplication.settings.getBoolean("show_cover_image", true));
        
        // On tag pages only the matching items are made visible: remove for a favorite tag,
        // un-block for a disabled tag, add and block otherwise, and all four hidden when not
        // logged in; items not touched keep their state from the menu resource.
        if(isTag) {
        	MenuItem addTagItem = menu.findItem(R.id.add_tag);
        	MenuItem blockTagItem = menu.findItem(R.id.block_tag);
        	MenuItem removeTagItem = menu.findItem(R.id.remove_tag);
        	MenuItem removeBlockTagItem = menu.findItem(R.id.remove_block_tag);
        	if(!MyApplication.settings.getBoolean("is_login", false)) {
        		addTagItem.setVisible(false);
        		blockTagItem.setVisible(false);
        		removeTagItem.setVisible(false);
        		removeBlockTagItem.setVisible(false);
        	} else if(MainActivity.favoriteTags.contains(title)) {
        		removeTagItem.setVisible(true);
        	} else if(MainActivity.disabledTags.contains(title)) {
        		removeBlockTagItem.setVisible(true);
        	} else {
        		addTagItem.setVisible(true);
        		blockTagItem.setVisible(true);
        	}
        } else if(isClub) {
        	// Clubs relabel the new-topic item with the club-specific string.
        	menu.findItem(R.id.new_topic).setTitle(getString(R.string.txt_new_topic_club));
        }
        return true;
    }

    private void onBackAction() {
    }

    /**
     * Handles the long-press menu of the tag tab and posts the chosen change for the pressed tag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The list position is shifted down by one before indexing tagNames, so position 1
            // maps to tag 0; a bad cast, a null fragment or an out-of-range index falls to the
            // catch and returns false.
            String tagName = tagFragment.tagNames.get(menuInfo.position - 1);
            String state;
            String operation;
            // Context menu item ids: 0 add favorite, 1 remove favorite, 2 add disabled, 3 remove disabled
            switch (item.getItemId()) {
                case 0: {
                    state = "on";
                    operation = "add";
                    break;
                }
                case 1: {
                    state = "on";
                    operation = "remove";
                    break;
                }
                case 2: {
                    state = "off";
                    operation = "add";
                    break;
                }
                case 3: {
                    state = "off";
                    operation = "remove";
                    break;
                }
                default: {
                    state = "";
                    operation = "";
                    break;
                }
            }
            (new TagFilterTask(tagFragment, state, operation, tagName)).execute();
            return true;
        } catch (Exception e) {
            // Returning false leaves the item to other handlers when the lookup or the post could
            // not be started.
            return false;
        }
    }
	
	 /**
	  * Tag actions only set state and operation; the request is posted after the switch, using the
	  * page title as the tag name.
	  */
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		 // Stays empty for every non-tag item, which keeps the TagFilterTask at the end from
		 // starting.
		 String state = "";
		 String operation = "";
		 
		 switch (item.getItemId()) {
	        case R.id.add_tag: {
	        	state = "on";
	        	operation = "add";
	        	break;
	        }
	        case R.id.block_tag: {
	        	state = "off";
	        	operation = "add";
	        	break;
	        }
	        case R.id.remove_tag: {
	        	state = "on";
	        	operation = "remove";
	        	break;
	        }
	        case R.id.remove_block_tag: {
	        	state = "off";
	        	operation = "remove";
	        	break;
	        }
			// Each filter item stores its code, reloads the topic list with it and checks the
			// item.
			case R.id.filter_all: {
	        	filterType = "0";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
			}
	        case R.id.filter_question: {
	        	filterType = "3";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
	        case R.id.filter_chat: {
	        	filterType = "1";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
	        case R.id.filter_poll: {
	        	filterType = "2";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
	        case R.id.filter_review: {
	        	filterType = "4";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
	        case R.id.filter_news: {
	        	filterType = "5";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
	        case R.id.filter_shopping: {
	        	filterType = "6";
	        	topicListFragment.resetWithTopicType(filterType);
	        	item.setChecked(true);
	        	break;
	        }
            // Clubs pass their url as "club_url", plain forums pass the title as "name", and tag
            // pages pass neither.
            case R.id.new_topic: {
                Intent intent = new Intent(this, new1.class);
                if(isTag || isClub) {
                  if(isClub) {
                    intent.putExtra("club_url", url);
                  }
                } else {
                  intent.putExtra("name", title);
                }
                startActivity(intent);
                break;
            }
            // The three toggles flip the item's checked state and persist the new value under the
            // same key onCreateOptionsMenu reads.
            case R.id.show_top_button: {
              boolean isChecked = !item.isChecked();
              item.setChecked(isChecked);
              MyApplication.settingsEditor.putBoolean("show_top_button", isChecked);
              MyApplication.settingsEditor.apply();
              break;
            }
            case R.id.auto_hide_top_bar: {
              boolean isChecked = !item.isChecked();
              item.setChecked(isChecked);
              MyApplication.settingsEditor.putBoolean("auto_hide_top_bar", isChecked);
              MyApplication.settingsEditor.apply();
              break;
            }
            case R.id.show_cover_image: {
              boolean isChecked = !item.isChecked();
              item.setChecked(isChecked);
              MyApplication.settingsEditor.putBoolean("show_cover_image", isChecked);
              MyApplication.settingsEditor.apply();
              break;
            }
	        // On Lollipop and newer the up button finishes with the shared-element return
	        // transition; older versions finish directly.
	        case android.R.id.home:
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            this.finishAfterTransition();
		        } else {
		        	this.finish();
		        }	        	
	        	onBackAction();
	        	break;
	      }
		// Both strings are non-empty only after one of the four tag cases above.
		if(!state.equals("") && !operation.equals("")) {
			(new TagFilterTask(tagFragment, state, operation, title)).execute();
		}
        return super.onOptionsItemSelected(item);
	  }

	  /**
	   * The back key gets the same onBackAction hook as the up button before default handling
	   * closes the activity.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	if(keyCode == KeyEvent.KEYCODE_BACK) {
	  		onBackAction();
	  	}
	    return super.onKeyDown(keyCode, event);
	  }
	
    @Override
    protected void onDestroy() {
      super.onDestroy();
    }
    
    /**
     * Applies the exit transition animation right after the activity finishes, for every path that
     * calls finish.
     */
    @Override
	public void finish() {
    	super.finish();
		MainActivity.applyTransitionAnimation(activity, false);
    }

    /**
     * Passes the rotation to the shared helper that hides the status bar for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      MyApplication.hideStatusBarOnRotate(newConfig, getWindow());
    }

    /**
     * Posts one tag favorite or disabled change with state "on" or "off" and operation "add" or
     * "remove", then shows the result and refreshes the tag list and the forum screen.
     */
    public class TagFilterTask extends AsyncTask<String, String, String> {

        TagListFragment tagFragment;

        String operation;
        String state;
        String tagName;

        /**
         * Built on the calling thread, so the shared progress bar is shown before the request
         * starts; onPostExecute hides it again.
         */
        TagFilterTask(TagListFragment tagFilterFragment, String filterState, String filterOperation, String filterTagName) {
            super();
            tagFragment = tagFilterFragment;
            state = filterState;
            operation = filterOperation;
            tagName = filterTagName;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Any exception is reported as a toast through onProgressUpdate and turned into the
         * "error" result that onPostExecute ignores.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                return MainActivity.postData("https://pantip.com/forum/topic/filter_tag", MainActivity.buildTagFilterQuery(state, operation, tagName));
            } catch (Exception e) {
                e.printStackTrace();
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    publishProgress(errorMessage);
                } else {
                    publishProgress("Connection failed");
                }
                return "error";
            }
        }

        @Override
        protected void onProgressUpdate(String... params) {
            MyApplication.showShortToast(params[0]);
        }

        @Override
        protected void onPostExecute(String text) {

            progressBar.setVisibility(View.GONE);

            // A server reply that is literally "error", or no reply, is also treated as a failure.
            if (text.equals("error") || text.equals("")) {
                return;
            }
            
            // The toast text follows the state and operation pair, e.g. "off" with "remove" gives
            // the removed-from-disabled message.
            String msg = "";
            if (state.equals("on") && operation.equals("add")) {
            	msg = getString(R.string.txt_added_to_favorites_tags);
            } else if (state.equals("off") && operation.equals("add")) {
                msg = getString(R.string.txt_added_to_disabled_tag);
            } else if (state.equals("on") && operation.equals("remove")) {
            	msg = getString(R.string.txt_removed_from_favorites_tag);
            } else if (state.equals("off") && operation.equals("remove")) {
            	msg = getString(R.string.txt_removed_from_disabled_tag);
            }
            MyApplication.showShortToast(msg);
            
            // Refresh errors, such as a forum fragment that does not exist, are printed and do not
            // undo the change already made.
            try {
                if (tagFragment != null && tagFragment.adapter != null) {
                    tagFragment.adapter.notifyDataSetChanged();
                }
                MainActivity.forumFragment.reload("");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
	
	/**
	 * Only pageHtml survives recreation; the fragments and scroll state are left to their own
	 * handling.
	 */
	@Override
	  public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedState = new Bundle();
		savedState.putString("data0",pageHtml);
		outState.putBundle("Statekey",savedState);
	}
	
	/**
	 * Reads back the nested bundle written by onSaveInstanceState; a missing key leaves pageHtml
	 * as it is.
	 */
	@Override
	  public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState==null) return;
		savedState=savedInstanceState.getParcelable("Statekey");		
		if(savedState!=null){
		pageHtml =savedState.getString("data0");
		}
	}
	
	/**
	 * getItem returns the instance the adapter holds, so this is the live fragment of the selected
	 * tab.
	 */
	private Fragment currentFragment()
	{
		int index =viewPager.getCurrentItem();
		return pagerAdapter.getItem(index);
		
	}

	/**
	 * Hides the topic list's floating button if it is showing when the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(topicListFragment != null && topicListFragment.fab != null && topicListFragment.fab.isShown())
        {
            topicListFragment.fab.hide();
        }
		MyApplication.resumeAdView();
	}
	
	/**
	 * Each resume also refreshes notifications when logged in, clears all posted notifications and
	 * logs the "Topic" screen.
	 */
	@Override
	  public void onResume() {
		super.onResume();
		
		// Forum pages fetch their html only while none is held; the pager first jumps to index 1,
		// the topics tab, because recommend sits at index 0.
		if(!isClub && !isTag && pageHtml.equals("")) {
			if(viewPager != null) {
         viewPager.setCurrentItem(1);
       }
			(new ProfileFetchTask(this)).executeOnExecutor(MainActivity.threadPool, "https://pantip.com" + Uri.encode(url, "/"));
		}
		MyApplication.pauseAdView();
		
		if(MyApplication.settings.getBoolean("is_login", false)) {
		  (new MainActivity.NotificationTask(this)).executeOnExecutor(MainActivity.threadPool);
		}
		
		NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	  	if(nMgr != null) {
	  		nMgr.cancelAll();
		}

	  MyApplication.logAnalytics(analytics, "Topic");

	}

	/**
	 * Downloads the forum page, keeps it in pageHtml, stores the logged-in user's name and avatar
	 * found in it, and reloads the tag and club tabs.
	 */
	private class ProfileFetchTask extends AsyncTask<String, String, String> {
	  	
	  	Activity activity;
	
	  	public ProfileFetchTask(Activity ac) {
	  		super();
	  		activity = ac;
	  	}
	
	  	/**
	  	 * Both an empty response and an exception lead to a toast; either way the result is an
	  	 * empty string, which onPostExecute drops.
	  	 */
	  	@Override
	 	  protected String doInBackground(String... params) {
	 	    try {
	 	      String text = MainActivity.fetchUrl(params[0]);
	 	      if(text.equals("")) {
	 	        publishProgress("Connection failed");
	 	      }
	 	      return text;
	 	    } catch(Exception e) {
	 	      e.printStackTrace();	
	 	      String errorMessage = e.getMessage();
	 	      if(errorMessage != null) {
	 	        publishProgress(errorMessage);
	 	      } else {
	 	        publishProgress("Connection failed");
	 	      }
	
	 	      return "";
	 	    }
	 	  }
		
	  	@Override
	 	  protected void onProgressUpdate(String... params) {
	 	    MyApplication.showShortToast(params[0]);
	 	  }
	 	
	  	/**
	  	 * An empty result leaves pageHtml empty, so the next onResume tries the fetch again.
	  	 */
	  	@Override
	 	  protected void onPostExecute(String text) {
	 	    
	 	    if(text.equals("")) {
	        return;
	      }
	 	    pageHtml = text;
	 	    
	 		// Group 1 is the avatar's title attribute, used as the username, and group 2 its image
	 		// source.
	 		Pattern userPattern = Pattern.compile("<img title=\"(.*?)\" class=\"mini-avatar\" src=\"(.*?)\">");
	      	Matcher userMatcher = userPattern.matcher(pageHtml);
	      	if(userMatcher.find()) {
	      		// The avatar url has "_s." replaced by "_l." before storing, e.g. "a_s.jpg"
	      		// becomes "a_l.jpg".
	      		String imageUrl = userMatcher.group(2).replace("_s.", "_l.");
	      		boolean hasChanged = false;
	           if(!MyApplication.settings.getString("profile_image", "").equals(imageUrl)) {
	             MyApplication.settingsEditor.putString("profile_image", imageUrl);
	             hasChanged = true;
	           }
	           if(!MyApplication.settings.getString("username", "").equals(userMatcher.group(1))) {
	             MyApplication.settingsEditor.putString("username", userMatcher.group(1));
	             hasChanged = true;
	           }
	           // Settings are written once, only when the name or the image differs from what is
	           // stored.
	           if(hasChanged) {
	             MyApplication.settingsEditor.apply();
	           }
	      	}
	      	
        	// The tag list is cleared and reloaded, then its spinner hidden if the fragment has a
        	// view; failures are printed and skipped.
        	if(tagFragment != null) {
          	  try
        	  {
	                tagFragment.tagNames.clear();
	                tagFragment.tagLinks.clear();
        			tagFragment.loadTags();
      			  
      			  View tagView = tagFragment.getView();
                  if(tagView != null)
                  {
                	  tagView.findViewById(R.id.progress).setVisibility(View.GONE);
                  }
        	  }
        	  catch(Exception e)
        	  {
        		  e.printStackTrace();
        	  }          	  
          	}

          	// The club list is cleared and reloaded the same way, without a try block around it.
          	if(clubFragment != null) {
          	  clubFragment.titles.clear();
          	  clubFragment.urls.clear();
          	  clubFragment.loadClubs();

                View myClubView = clubFragment.getView();
                if(myClubView != null) {
                  myClubView.findViewById(R.id.progress).setVisibility(View.GONE);
                }
            }

	 	  }
	
	  	@Override
	  	protected void onPreExecute() {
	
	 	  }	   
	}

    /**
     * Fetches the club page and puts the club name from its <title> into the toolbar title, or
     * "Error" when the pattern does not match.
     */
    public class ClubTitleTask extends AsyncTask<String, String, String> {

      @Override
        protected String doInBackground(String... params) {
          try {
            String text = MainActivity.fetchUrl("https://pantip.com" + url);
            if(text.equals("")) {
              publishProgress("Connection failed");
            }
            return text;
          } catch(Exception e) {
            e.printStackTrace();	
            String errorMessage = e.getMessage();
            if(errorMessage != null) {
              publishProgress(errorMessage);
            } else {
              publishProgress("Connection failed");
            }

            return "";
          }
        }

      @Override
        protected void onProgressUpdate(String... params) {
          MyApplication.showShortToast(params[0]);
        }

      /**
       * Failed fetches already showed a toast, so an empty result changes nothing.
       */
      @Override
        protected void onPostExecute(String text) {

          if(text.equals("")) {
              return;
          } else if(titleView != null) {
            // Captures the text between "Club: " and " - Pantip" in the page title.
            Pattern clubTitlePattern = Pattern.compile("<title>Club: (.*?) - Pantip</title>");
            Matcher clubTitleMatcher = clubTitlePattern.matcher(text);
            if(clubTitleMatcher.find()) {
                titleView.setText(clubTitleMatcher.group(1));
            } else {
              titleView.setText("Error");
            }
            // Selecting the view again after the text changes matches onCreate's setup of the
            // title view.
            titleView.setSelected(true);
          }
        }
    }

    /**
     * Holds the page fragments; forum pages get recommend, topics and optional trend, tag and club
     * tabs, while tag and club pages get only the topic list.
     */
    public class TopicPagerAdapter extends FragmentStatePagerAdapter {
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		List<String> titles = new ArrayList<String>();
		
		public TopicPagerAdapter(FragmentManager fm) {
			super(fm);

            // The topic list is created in every case and stored in the activity field that the
            // filter menu, the scroll handling and onPause use.
            topicListFragment = new TopicListFragment().newInstance();
			
			if(!isTag && !isClub) {
				// Recommend and trend get "all" for "/forum" and otherwise the url's third
				// segment, e.g. "/forum/abc" gives "abc".
				recommendFragment = new RecommendFragment().newInstance(url.equals("/forum") ? "all" : url.split("/")[2]);
				trendFragment = new TrendFragment().newInstance(!url.equals("/forum") ? url.split("/")[2] : "all");
                tagFragment = new TagListFragment();
                clubFragment = new ClubListFragment();
				
				fragments.add(recommendFragment);
				titles.add(getResources().getString(R.string.txt_recommend_tab));

				fragments.add(topicListFragment);
				titles.add(getResources().getString(R.string.txt_topics));

                // The optional tabs depend on the "tab_trend", "tab_tag2" and "tab_club" settings,
                // each defaulting to true; fragments and titles grow in step so one index serves
                // both.
                if(MyApplication.settings.getBoolean("tab_trend", true)) {
                    fragments.add(trendFragment);
                    titles.add(getResources().getString(R.string.txt_trend));
                }

				// The tag tab is also left out when the url is exactly "/forum/".
				if(MyApplication.settings.getBoolean("tab_tag2", true) && !url.equals("/forum/")) {
					fragments.add(tagFragment);
					titles.add(getResources().getString(R.string.txt_tag));
				}

				if(MyApplication.settings.getBoolean("tab_club", true)) {
					fragments.add(clubFragment);
					titles.add(getResources().getString(R.string.txt_club));
				}
			} else {
				fragments.add(topicListFragment);
				titles.add(getResources().getString(R.string.txt_topics));
			}
		}

		/**
		 * Tag and club pages always report one page, matching the single fragment added for them.
		 */
		@Override
		public int getCount() {
			if(!isTag && !isClub) {
				return fragments.size();
			}
			return 1;
		}
		
		@Override
		public Fragment getItem(int i) {
			if(!isTag && !isClub) {
				return fragments.get(i);
			} else {
				return topicListFragment;
			}
		}
			
		@Override
		public CharSequence getPageTitle(int position) {
			if(!isTag && !isClub) {
				return titles.get(position);
			} else {
				return getResources().getString(R.string.txt_topics);
			}
		}
	}

    /**
     * Walks every page except the selected one, skipping pages whose fragment or view does not
     * exist yet, and hands each view to syncOtherPage.
     */
    private void updateOtherPages(boolean isShown) {
        int tabsHeight = tabsView.getHeight();
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            if(i != viewPager.getCurrentItem()) {
                Fragment pageFragment = pagerAdapter.getItem(i);
                if(pageFragment == null) {
                    continue;
                }
                View pageView = pageFragment.getView();
                if(pageView != null) {
                    syncOtherPage(isShown, pageView, tabsHeight);
                }
            }
        }
    }

    /**
     * Only drags move the header; flings and programmatic scrolls leave it where it is.
     */
    @Override
    public void onScrollChanged(int listScrollY, boolean firstScroll, boolean dragging) {
      if(dragging) {
        int toolbarHeight = toolBarView.getHeight();
        float currentHeaderTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
        // At the start of a drag the base is reset only if the header is not already fully hidden,
        // so a hidden header stays put until the list scrolls back.
        if(firstScroll) {
          if (-toolbarHeight < currentHeaderTranslationY) {
            scrollBase = listScrollY;
          }
        }

        // Translation is -(listScrollY - scrollBase), clamped to [-toolbarHeight, 0]. With toolbar 56 and
        // scrollBase 100: listScrollY 130 gives -30, and listScrollY 200 gives -56.
        float headerTranslationY = ScrollUtils.getFloat(-(listScrollY - scrollBase), -toolbarHeight, 0);
        com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
        com.nineoldandroids.view.ViewHelper.setTranslationY(tabsView, headerTranslationY);
      }
    }

    @Override
    public void onDownMotionEvent() {}

    /**
     * When the touch ends the drag base is cleared and the header is settled according to the
     * direction of the finished scroll.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
      scrollBase = 0;
      Fragment pageFragment = currentFragment();
      if(pageFragment == null) {
        return;
      }

      View pageView = pageFragment.getView();
      if(pageView != null) {
        handleScroll(scrollState, pageView);
      }
    }

    /**
     * Needs the page to contain a Scrollable with the topic-list id; pages without one leave the
     * header as it is.
     */
    private void handleScroll(ScrollState scrollState, View pageView) {

      int tabsHeight = tabsView.getHeight();
      Scrollable lv = (Scrollable)pageView.findViewById(R.id.lv_TopicList);
      if(lv == null) {
        return;
      }
      int scrollY = lv.getCurrentScrollY();
      // Scrolling down always reveals the header; scrolling up hides it only once the list is
      // scrolled past the tab height, e.g. with tabs 48 tall, scrollY 40 shows and scrollY 48
      // hides.
      if(scrollState == ScrollState.DOWN) {
          showTopBar();
      } else if (scrollState == ScrollState.UP) {
        if (tabsHeight <= scrollY) {
          hideTopBar();
        } else {
          showTopBar();
        }
      } else {
        // With no direction, a header stopped part-way is snapped back to shown; a header already
        // fully shown or hidden only updates the other pages.
        if(!isTopBarShown() && !isTopBarHidden()) {
          showTopBar();
        } else {
          updateOtherPages(isTopBarShown());
        }
      }
    }

    /**
     * Hidden means translated up by exactly the toolbar height, the lower bound onScrollChanged
     * clamps to.
     */
    final boolean isTopBarHidden() {
      return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == -toolBarView.getHeight();
    }

    /**
     * Shown means no translation at all; any partial offset counts as neither shown nor hidden.
     */
    private boolean isTopBarShown() {
      return com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) == 0.0f;
    }

    /**
     * Animates the header back to offset 0 over 200 ms unless it is already there, cancelling any
     * running header animation first.
     */
    final void showTopBar() {

      if(com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView) != 0.0f) {
        com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
        com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(0.0f).setDuration(200L).start();
      }

      updateOtherPages(true);

      if(MyApplication.settings.getBoolean("show_top_button", true)) {

        Fragment pageFragment = currentFragment();

        if (pageFragment == topicListFragment && topicListFragment != null && topicListFragment.layoutManager != null) {

          int firstVisiblePosition = topicListFragment.layoutManager.findFirstVisibleItemPosition();
          // The floating button returns only when the topic list is the selected page and scrolled
          // past item 20, e.g. first visible item 21 shows it and item 20 does not.
          if (firstVisiblePosition > 20) {
            ImageButton fabButton = topicListFragment.fab;
            if (fabButton != null) {
              if (fabButton.getVisibility() != View.VISIBLE) {
                topicListFragment.fab.setVisibility(View.VISIBLE);
              }
              if(!topicListFragment.fab.isVisible()) {
                topicListFragment.fab.show();
              }
            }
          }
        }
      }
    }

    /**
     * Animates the header up by the toolbar height over 200 ms unless it is already there.
     */
    private void hideTopBar() {
      float headerTranslationY = com.nineoldandroids.view.ViewHelper.getTranslationY(tabsView);
      float yTranslation = -toolBarView.getHeight();
      if(headerTranslationY != yTranslation) {
        com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).cancel();
        com.nineoldandroids.view.ViewPropertyAnimator.animate(tabsView).translationY(yTranslation).setDuration(200L).start();
      }

      updateOtherPages(false);

      Fragment pageFragment = currentFragment();

      // The floating button is hidden only while the topic list is the selected page.
      if(pageFragment == topicListFragment && topicListFragment != null && topicListFragment.fab != null) {
        if(topicListFragment.fab.isShown()) {
          topicListFragment.fab.hide();
        }
      }
    }

    /**
     * Looks up the page's list by the same id handleScroll uses and returns early when the page
     * has none.
     */
    private void syncOtherPage(boolean isShown, View pageView, int tabsHeight) {
	    Scrollable lv = (Scrollable) pageView.findViewById(R.id.lv_TopicList);
        if(lv == null) {
          return;
        }
        if(isShown) {
          lv.getCurrentScrollY();
        } else {
          lv.getCurrentScrollY();
        }
    }
}
