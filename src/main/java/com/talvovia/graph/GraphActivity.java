/*
 * Runs the graph screen. It takes the plot view, analysis tools and marker layout from the graph
 * layout, adds a banner, and on each resume applies the user's preferences. Option, context and
 * dialog selections go to the plot, the analysis tools or other screens. The panel index in
 * spinnerSelection survives restarts: it is written to the saved-instance bundle and to the
 * options passed to AppContextHolder.restart, and onCreate reads it back from either source. The
 * fullscreen preference and the graph mode decide which menus are built. Save and load start a
 * file chooser for a result that onActivityResult handles, and a tutorial view can be inserted
 * above the graph and later removed in onFinish.
 */
package com.talvovia.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.calculator.ArrayIds;
import com.talvovia.calculator.CalculatorUIActivity;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.FinishListener;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.calculator.TutorialView;
import com.talvovia.calculator.ViewportHelper;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.CloseListener;
import com.talvovia.dialog.FormatDialogs;
import com.talvovia.filechooser.ArchiveUtils;
import com.talvovia.filechooser.FileActivityHost;
import com.talvovia.keypad.KeyboardManageActivity;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.ActivityTracker;
import com.talvovia.util.AppContextHolder;
import com.talvovia.util.BannerController;
import com.talvovia.util.DisplayUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The main Graph Activity
 *
 */
public class GraphActivity
    extends SherlockFragmentActivity
    implements DialogInterface.OnClickListener,
    ActionBar.OnNavigationListener, CloseListener, FinishListener
    {
    
    /**
     * Parent view for widgets
     */
    GraphLayout graphLayout;
    

    /**
     * Outer layout holding the banner, the graph layout and, while the tutorial runs, the tutorial
     * view placed just before the graph layout.
     */
    private LinearLayout rootLayout;
    
    /**
     * View for the plot canvas
     */
    private GraphView plotView;
    

    /**
     * View for the data analysis tools
     */
    private AnalysisTools analysisTools;
    

    /**
     * Layout for markers
     */
    private LinearLayout markerLayout;
    
    /**
     * Banner shown on this screen
     */
    private BannerController bannerController;   
    
    /**
     * Fullscreen setting at the time the activity was created
     */
    private boolean fullScreen;
    
    /** 
     * Marker selection variable
     */
    private Marker selectedMarker = null;
    
    /** 
     * Flag to indicate if the tutorial view is shown
     */
    private boolean tutorialShown = false;
    
    /**
     * Set only while the tutorial is on screen, so onFinish can remove exactly that view and then
     * drop the reference.
     */
    private TutorialView tutorialView = null;
    
    /**
     * Current graph mode
     */
    private int graphMode;
    
    /**
     * Spinner selection
     */
    int spinnerSelection = 0;
    
    /**
     * Created only in onCreate when the screen is fullscreen and not large, so any use of it must
     * allow for null; onPause releases it.
     */
    private ViewportHelper viewportHelper = null;
    
    /**
     * Lets one instance skip writing markers and plot settings in onPause; setSaveOnPause changes
     * it and then restarts the activity.
     */
    private boolean saveOnPause = true;

    /** 
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
        {
        // The fullscreen window feature and flags below are set before setContentView, since a
        // window feature can only be requested before the content is added.
        super.onCreate( savedInstanceState );
        
        // Kept as a field so onResume can see whether the preference changed while this instance
        // was alive.
        fullScreen = SettingsActivity.isFullScreen( this );
        // A viewport helper is needed only in fullscreen on a screen that is not large; for
        // example, fullscreen on a large screen ends with checkLayout false and no helper.
        boolean checkLayout = fullScreen;
        
        if ( fullScreen )
            {
            this.requestWindowFeature( Window.FEATURE_NO_TITLE );
            this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                                       WindowManager.LayoutParams.FLAG_FULLSCREEN );
            if ( DisplayUtils.isLargeScreen( this ) )
                checkLayout = false;
            }
        
        setContentView( LayoutRes.graph );
        
        // Without fullscreen the support action bar is shown, with a title and an up arrow that
        // onMenuItemSelected handles.
        if( !fullScreen )
            {
            ActionBar actionBar = this.getSupportActionBar();
            actionBar.setTitle( StringIds.graph );
            actionBar.setDisplayHomeAsUpEnabled( true );
            }
        
        // The plot view, analysis tools and marker layout all come from this one layout, so every
        // later call in this class reaches the same views.
        graphLayout = (GraphLayout) this.findViewById( IdRes.graphLayout );
        plotView = graphLayout.getGraphView();
        analysisTools = graphLayout.getAnalysisTools();
        markerLayout = analysisTools.getMarkerLayout();
        
        if ( checkLayout )
            viewportHelper = new ViewportHelper( this, plotView );
        
        // The plot's long-press menu is the split-screen menu, and the split-screen options item
        // opens it; it is registered only in fullscreen.
        if( fullScreen )
            this.registerForContextMenu( plotView );
        
        rootLayout = (LinearLayout) this.findViewById( IdRes.graphRootLayout );
        // The banner is created inside the root layout, and resume, pause, destroy, hide and show
        // are passed on to it from this activity.
        bannerController = BannerController.create( this, rootLayout );
        
        // Set when a panel index arrives, so the post-layout task runs only for a restart or a
        // re-creation.
        boolean layoutCreated = false;
        Bundle extras = this.getIntent().getExtras();
        // Extras come from AppContextHolder.restart, which both the fullscreen toggle and
        // setSaveOnPause call with this key.
        if ( extras != null && extras.containsKey( "spinner_selection" ) )
            {
            this.spinnerSelection = extras.getInt( "spinner_selection" );
            layoutCreated = true;
            }
        
        // A saved-instance value is read second, so it wins over the intent extra; getInt falls
        // back to 0, so a bundle without the key still counts as restored.
        if ( savedInstanceState != null )
            {
            int position = savedInstanceState.getInt( "spinner_selection" , 0 );
            if ( position >= 0 )
                {
                this.spinnerSelection = position;
                layoutCreated = true;
                }
            }
        
        // Posting to the view queues the task until after onCreate returns instead of running it
        // during creation.
        if ( layoutCreated )
            graphLayout.post( new PostLayoutTask( this ) );
        }
    

    @Override
    protected void onStart()
        {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees every visible period of this
        // screen.
        ActivityTracker.activityStart( this );
        }

    /** 
     * Set preferences to plot view.
     */
    @Override
    protected void onResume()
        {
        super.onResume();
        
        // Preferences are applied before any of them are read back below.
        bannerController.resume();
        
        SettingsActivity.applyPreferences( this );
        
        GraphView plotView = graphLayout.getGraphView();
        
        SettingsActivity.applyKeepScreenOn( this );
        // The same mode goes to the layout, the plot and the analysis tools, and graphMode is kept
        // for onCreateContextMenu to pick the readings menu.
        graphMode = SettingsActivity.getGraphMode();
        GraphIO.applyToEngine( this , 0 );
        graphLayout.setGraphMode( graphMode );
        plotView.setGraphMode( graphMode );
        analysisTools.setGraphMode( graphMode );
        // refresh and then updateLayout run only after the new graph mode is set on the tools.
        analysisTools.refresh();
        analysisTools.updateLayout();
        
        // colours
        plotView.setBackgroundColor( SettingsActivity.getGraphBgColor( this ) );
        // applyColors comes after both colour setters so the plot uses the new background and axis
        // colours together.
        plotView.setAxisColor( SettingsActivity.getAxisColor() );
        plotView.applyColors();
        
        plotView.setLineWidth( SettingsActivity.getGraphTraceWidth() );

        // The layout is restored only when the tutorial with this id is not pending; the same id
        // is used when the tutorial view is created and when its count is incremented.
        if( !TutorialView.isTutorialPending( this , 1073741824 ) )
            this.setCalculatorVisible( true );
        
        // The fullscreen preference changed since onCreate, so the activity restarts to rebuild
        // its window; the true argument keeps onPause saving.
        if( fullScreen != SettingsActivity.isFullScreen( this ) )
            this.setSaveOnPause( true );
        }
    

    /**
     * Save graph state
     */
    @Override
    protected void onPause()
        {
        super.onPause();
        // Only set in the fullscreen, not-large case.
        if ( viewportHelper != null )
            viewportHelper.release();
        
        // The first child of the graph layout is cast to GraphView, so the layout must keep the
        // plot as child 0.
        if ( saveOnPause )
            {
            analysisTools.saveMarkers();
            ((GraphView)graphLayout.getChildAt( 0 )).saveSettings();
            }
        // Cleared on every pause, whether or not state was saved.
        ConicPlotter.clearPoints();
        
        bannerController.pause();
        }
    
    
    @Override
    protected void onStop()
        {
        super.onStop();
        ActivityTracker.activityStop( this );
        }
    
    @Override
    protected void onDestroy()
        {
        super.onDestroy();
        // The banner is released once, after the activity itself is torn down.
        bannerController.destroy();
        }
    
    
    @Override
    protected void onSaveInstanceState( Bundle outState )
        {
        super.onSaveInstanceState( outState );
        // onCreate reads this key back when the activity is re-created.
        outState.putInt( "spinner_selection" , this.spinnerSelection );
        }
    
    
    /**
     *  Make menu
     */
    @Override
    public boolean onCreateOptionsMenu( com.actionbarsherlock.view.Menu menu )
        {
        // Reads the preference rather than the fullScreen field, so the menu matches the setting
        // at the moment it is built.
        if ( SettingsActivity.isFullScreen( this ) )
            {
            this.getSupportMenuInflater().inflate( MenuRes.graph_menu , menu );
            Resources res = this.getResources();
            // In fullscreen the same item toggles back, so its title and icon show the exit
            // action, and the split-screen item appears because the plot's context menu exists
            // only in this mode.
            com.actionbarsherlock.view.MenuItem fullScreenItem = menu.findItem( IdRes.MenuItemFullScreen );
            fullScreenItem.setTitle( res.getString( StringIds.exit_fullscreen ) );
            fullScreenItem.setIcon( DrawableIds.shrink_icon );
            menu.findItem( IdRes.MenuItemSplitScreen ).setVisible( true );
            }
        else
            {
            Resources res = this.getResources();
            // The entries are in panel order: index 0 is none, 1 readings, 2 bounds and 3
            // equations, the same indices showPanel and the split-screen context items use.
            String[] list = {
                    res.getString( StringIds.None ) ,
                    res.getString( StringIds.readings ) , 
                    res.getString( StringIds.bounds ) ,
                    res.getString( StringIds.equations ) } ;
            
            // create the action bar spinner and set the adapter
            ActionBar actionBar  = this.getSupportActionBar();
            // The themed context is passed to the adapter so the dropdown matches the action bar's
            // theme.
            Context themedContext = actionBar.getThemedContext();
            ArrayAdapter<String>  dropdownAdapter = new ArrayAdapter<String>( themedContext ,
                    LayoutRes.sherlock_spinner_item , list );
            dropdownAdapter.setDropDownViewResource( LayoutRes.sherlock_spinner_dropdown_item );
            actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_LIST );
            actionBar.setListNavigationCallbacks( dropdownAdapter , this );
            
            // The options menu is inflated after list navigation is set up.
            this.getSupportMenuInflater().inflate( MenuRes.graph_menu , menu );
            
            // Reselects the restored panel in the dropdown.
            actionBar.setSelectedNavigationItem( spinnerSelection );
            }
        return true;
        }


    @Override
    public boolean onNavigationItemSelected( int itemPosition , long itemId )
        {
        // Kept so it can be saved in onSaveInstanceState and passed through AppContextHolder.restart.
        this.spinnerSelection = itemPosition;
        // The dropdown position is passed straight to showPanel, so the order of the list in
        // onCreateOptionsMenu must match the panel indices.
        graphLayout.showPanel( itemPosition );
        return true;
        }
    
    
    /**
     *  Do stuff according to selected menu item
     */
    @Override
    public boolean onOptionsItemSelected( com.actionbarsherlock.view.MenuItem item )
        {
        boolean status = true;
        
        int id = item.getItemId();
        // Each branch opens another screen, shows a dialog or changes a setting; the calculator,
        // equation and table screens are reordered to the front, so an existing instance is reused
        // instead of another being stacked.
        if ( id == IdRes.MenuItemCalculator )
            {
            Intent nextPage = new Intent( this , CalculatorUIActivity.class );
            nextPage.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            this.startActivity( nextPage );
            }
        else if ( id == IdRes.MenuItemGraphEq )
            {
            Intent nextPage = new Intent( this , GraphEquationActivity.class );
            nextPage.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            this.startActivity( nextPage );
            }
        else if ( id == IdRes.MenuItemGraph )
            {
            // already on it
            }
        else if ( id == IdRes.MenuItemTable )
            {
            Intent nextPage = new Intent( this , TableActivity.class );
            nextPage.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            this.startActivity( nextPage );
            }
        else if ( id == IdRes.MenuItemSave )
            {
            // Shows the format choice; the answer comes back through onSaveFormatChosen.
            FormatDialogs.show( this , StringIds.Save , ArrayIds.graph_save_format );
            }
        else if ( id == IdRes.MenuItemLoad )
            {
            // The load browser is asked for graph files in the graph save directory, with location
            // 2 and type 1; the result returns under request code 72.
            Intent fileBrowseIntent = new Intent( this , FileActivityHost.class );
            fileBrowseIntent.putExtra( "extension" , ".mcg" );
            fileBrowseIntent.putExtra( "internal_dir" , "graph_saves" );
            fileBrowseIntent.putExtra( "location" , 2 );
            fileBrowseIntent.putExtra( "type" , 1 );
            startActivityForResult( fileBrowseIntent , 72 );
            }
        else if ( id == IdRes.MenuItemSettings )
            {
            Intent nextPage = new Intent( this , SettingsActivity.class );
            this.startActivity( nextPage );
            }
        else if ( id == IdRes.MenuItemPro )
            {
            // Opens a store page in whatever app handles the view action.
            Intent intent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.calculator.pro"));
            startActivity(intent);
            }
        else if ( id == IdRes.MenuItemKeyboards )
            {
            Intent nextPage = new Intent( this , KeyboardManageActivity.class );
            this.startActivity( nextPage );
            }
        else if ( id == IdRes.MenuItemFullScreen )
            {
            // Inverts the preference: full becomes true only if fullscreen is off now.
            boolean full = false;
            if( !SettingsActivity.isFullScreen( this ) )
                {
                full = true;
                }

            SettingsActivity.setFullScreen( this , full );
            
            Bundle options = new Bundle();
            options.putInt( "spinner_selection" , spinnerSelection );
            // Restarts with the panel index, which onCreate reads from the intent extras, so the
            // visible panel stays the same after the restart.
            AppContextHolder.restart( this , options );
            }
        else if ( id == IdRes.MenuItemSplitScreen )
            {
            // Opens the context menu registered for the plot in fullscreen, which inflates the
            // split-screen menu.
            this.openContextMenu( plotView );
            }
        else if ( id == IdRes.MenuItemIntroTutorial )
            {
            // Passing false hides the banner and inserts the tutorial view above the graph.
            this.setCalculatorVisible( false );
            }
        else if ( id == IdRes.MenuItemMoreTutorials )
            {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.graphing-app.example/tutorial/"));
            this.startActivity(intent);
            }
        else
            {
            // Any id not handled here goes to the superclass, and its result is returned.
            status = super.onOptionsItemSelected( item );
            }
        return status;
        }
    
    
    /** 
     * Load the split screen menu or the readings menu for the graph mode
     */
    @Override
    public void onCreateContextMenu( android.view.ContextMenu menu ,
                                     android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
        {
        super.onCreateContextMenu( menu , v , menuInfo );
        MenuInflater inflater = this.getMenuInflater();
        // The plot view gets the split-screen menu; any other view gets the readings menu for the
        // current graph mode.
        if ( v == plotView )
            {
            inflater.inflate( MenuRes.graph_split_screen_menu , menu );
            }
        else
            {
            // Modes 1 to 5 each have their own readings menu; any other mode inflates nothing, so
            // the menu stays empty.
            switch ( graphMode )
                {
                case 1 :
                    {
                    inflater.inflate( MenuRes.fast_cartesian_reading_menu , menu );
                    }
                break;
                
                case 2 :
                    {
                    inflater.inflate( MenuRes.parametric_reading_menu , menu );
                    }
                break;
                
                case 3 :
                    {
                    inflater.inflate( MenuRes.polar_reading_menu , menu );
                    }
                break;
                
                case 4 :
                    {
                    inflater.inflate( MenuRes.all_cartesian_reading_menu , menu );
                    }
                break;
                
                case 5 :
                    {
                    inflater.inflate( MenuRes.regression_reading_menu , menu );
                    }
                break;
                }
            }
        }
    
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
        {
        boolean status = true;
        int id = item.getItemId();
        // Every analysis item logs a tracking event before it asks the analysis tools to add its
        // reading.
        if ( id == IdRes.MenuItemAddMkr )
            {
            ActivityTracker.trackEvent( this, "Graph", "Marker", "", 0);
            analysisTools.addMarker();
            }
        else if ( id == IdRes.MenuItemAddDelta )
            {
            ActivityTracker.trackEvent( this, "Graph", "Delta", "", 0);
            analysisTools.addDelta();
            }
        else if ( id == IdRes.MenuItemAddRoot )
            {
            ActivityTracker.trackEvent( this, "Graph", "Root", "", 0);
            analysisTools.addRoot();
            }
        else if ( id == IdRes.MenuItemAddXAxisIntersect )
            {
            ActivityTracker.trackEvent( this, "Graph", "XIntersept", "", 0);
            analysisTools.addXAxisIntersect();
            }
        else if ( id == IdRes.MenuItemAddYAxisIntersect )
            {
            ActivityTracker.trackEvent( this, "Graph", "YIntersept", "", 0);
            analysisTools.addYAxisIntersect();
            }
        else if ( id == IdRes.MenuItemAddPeak )
            {
            ActivityTracker.trackEvent( this, "Graph", "Peak", "", 0);
            analysisTools.addPeak();
            }
        else if ( id == IdRes.MenuItemAddTrough )
            {
            ActivityTracker.trackEvent( this, "Graph", "Trough", "", 0);
            analysisTools.addTrough();
            }
        else if ( id == IdRes.MenuItemAddPeakX )
            {
            ActivityTracker.trackEvent( this, "Graph", "PeakX", "", 0);
            analysisTools.addPeakX();
            }
        else if ( id == IdRes.MenuItemAddTroughX )
            {
            ActivityTracker.trackEvent( this, "Graph", "TroughX", "", 0);
            analysisTools.addTroughX();
            }
        else if ( id == IdRes.MenuItemAddPeakY )
            {
            ActivityTracker.trackEvent( this, "Graph", "PeakY", "", 0);
            analysisTools.addPeakY();
            }
        else if ( id == IdRes.MenuItemAddTroughY )
            {
            ActivityTracker.trackEvent( this, "Graph", "TroughY", "", 0);
            analysisTools.addTroughY();
            }
        else if ( id == IdRes.MenuItemAddIntersect )
            {
            ActivityTracker.trackEvent( this, "Graph", "TraceIntersect", "", 0);
            analysisTools.addIntersect();
            }
        else if ( id == IdRes.MenuItemAddCorrelationCoefficient )
            {
            ActivityTracker.trackEvent( this, "Graph", "CorrelationCoefficient", "", 0);
            analysisTools.addCorrelationCoefficient();
            }
        else if ( id == IdRes.MenuItemAddDistance )
            {
            ActivityTracker.trackEvent( this, "Graph", "Distance", "", 0);
            analysisTools.addDistance();
            }
        else if ( id == IdRes.MenuItemNone )
            {
            // These four items set spinnerSelection themselves, since this path does not go
            // through onNavigationItemSelected; the value is saved on a restart just like a
            // dropdown choice.
            spinnerSelection = 0;
            graphLayout.showPanel( 0 );
            }
        else if ( id == IdRes.MenuItemReadings )
            {
            spinnerSelection = 1;
            graphLayout.showPanel( 1 );
            }
        else if ( id == IdRes.MenuItemBounds )
            {
            spinnerSelection = 2;
            graphLayout.showPanel( 2 );
            }
        else if ( id == IdRes.MenuItemEquations )
            {
            spinnerSelection = 3;
            graphLayout.showPanel( 3 );
            }
        else
            {
            // Any id not handled above goes to the superclass.
            status = super.onContextItemSelected( item );
            }
        return status;
        }
    
    
    @Override
    public boolean onMenuItemSelected( int featureId , com.actionbarsherlock.view.MenuItem item )
        {
        boolean ok = false;
        // The up arrow opens the equation screen with CLEAR_TOP, so any activities above an
        // existing equation screen in the task are finished.
        if (item.getItemId() == android.R.id.home)
            {
            // app icon in action bar clicked; return to the equations
            Intent intent = new Intent(this, GraphEquationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            ok = true;
            } 
        else
            {
            ok = super.onMenuItemSelected( featureId , item );
            }
        return ok;
        }


    
    /** 
     * Receive the file chosen in the save or load browser.
     */
    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data )
        {
        super.onActivityResult( requestCode , resultCode , data );
        
        // Request 71 comes from onSaveFormatChosen and 72 from the load menu item; any other code,
        // a cancel, or a result without file_path is ignored.
        switch ( requestCode )
            {
            case 71 :
                {
                if ( resultCode == Activity.RESULT_OK && data.hasExtra( "file_path" ) )
                    {
                    String path = data.getStringExtra( "file_path" );
                    Handler handler = new Handler();
                    // Saving is posted to a new Handler on the calling thread, so it runs after
                    // this callback returns.
                    handler.post( new SaveFileTask( this , path ) );
                    }
                }
            break;
            
            case 72 :
                {
                if ( resultCode == Activity.RESULT_OK && data.hasExtra( "file_path" ) )
                    {
                    String path = data.getStringExtra( "file_path" );
                    // After a load that succeeds, setSaveOnPause(false) stops this instance's
                    // onPause from writing its markers and settings, then restarts the activity
                    // with the panel index.
                    if ( GraphIO.loadGraphFromXml( this , path ) )
                        {
                        setSaveOnPause( false );
                        }
                    else
                        {
                        Handler handler = new Handler();
                        // A failed load posts LoadFailedTask and leaves the activity running.
                        handler.post( new LoadFailedTask( this ) );
                        }
                    }
                }
            break;
            }
        }
    
 
    
    /* Toggle logarithmic y axis */
    public final void yLogClick( View v )
        {
        // These click handlers take a View so they can be called with the view that was clicked;
        // yLogClick and xLogClick toggle the plot's log axes, and resetBoundsClick resets the
        // bounds.
        plotView.toggleYLog();
        }
    
    
    /* Toggle logarithmic x axis */
    public final void xLogClick( View v )
        {
        plotView.toggleXLog();
        }
    
    
    /* Reset plot bounds */
    public final void resetBoundsClick( View v )
        {
        graphLayout.resetBounds();
        }
    
    
    /* Select marker */
    public final void showMarkerPicker( Marker source )
        {
        // Kept until the dialog answer arrives in onClick, which calls select on this marker.
        selectedMarker = source;
        MarkerAdapter adapter = new MarkerAdapter( this );
        // Adapter position 0 is the black marker, which stands for no trace; each GraphItem child
        // then takes the next position, in layout order.
        adapter.addItem( DrawableIds.mkr_black );
        
        // Views in the marker layout that are not GraphItems are skipped, so adapter positions
        // count only GraphItems; onClick counts them the same way.
        for ( int i = 0 ; i < markerLayout.getChildCount() ; i++ )
            {
            View child = markerLayout.getChildAt( i );
            if ( child instanceof GraphItem )
                {
                GraphItem item = (GraphItem) child;
                adapter.addItem( item.getMarkerIcon() );
                }
            }
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( StringIds.Select_Marker );
        // The activity is the click listener, so a choice arrives in onClick with the adapter
        // position.
        builder.setAdapter( adapter , this );
        builder.setInverseBackgroundForced( true );
        AlertDialog markerSelectDialog = builder.create();
        markerSelectDialog.show();
        }


    public final void setCalculatorVisible( boolean ok )
        {
        // While the tutorial is shown both arguments are ignored, so the layout is not restored
        // under it and a second tutorial view cannot be added.
        if ( tutorialShown == false )
            {
            if ( ok )
                {
                graphLayout.restoreLayout();
                }
            else
                {
                bannerController.hide();
                tutorialShown = true;
                
                // The tutorial view goes in at the graph layout's own index, so it sits just above
                // the graph; if the graph layout is not a child, nothing is added, but the banner
                // stays hidden and tutorialShown stays set.
                final int count = rootLayout.getChildCount();
                for ( int i = 0 ; i < count ; i++ )
                    {
                    if ( rootLayout.getChildAt( i ) == graphLayout )
                        {
                        tutorialView = new TutorialView( this , this , 1073741824 );
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT ,
                            LinearLayout.LayoutParams.WRAP_CONTENT );
                        // With weight 0 and wrapped height, the tutorial takes only the height it
                        // needs and the graph layout keeps the rest.
                        params.weight = 0;
                        tutorialView.setLayoutParams( params );
                        rootLayout.addView( tutorialView , i );
                        break;
                        }
                    }
                }
            }
        }
    

    @Override
    public final void onFinish()
        {
        // Undoes setCalculatorVisible(false): the tutorial count is raised for the same id, the
        // view is removed, and the flag is cleared so the banner can show again and later calls
        // take effect.
        TutorialView.incrementTutorialCount( this , 1073741824 );
        rootLayout.removeView( tutorialView );
        tutorialView = null;
        
        tutorialShown = false;
        bannerController.show();
        }
    


        /**
         * Handle marker selection
         */
        @Override
        public void onClick( DialogInterface dialog , int which )
            {
            // Position 0 is the black entry and clears the marker's trace; other positions are
            // matched to GraphItems by counting which down; for example, with children [item A,
            // another view, item B] and which 2, it drops to 1, A takes it to 0, the other view is
            // skipped, and B is selected.
            if ( which == 0 )
                {
                selectedMarker.select( null );
                }
            else
                {
                which--;
                for ( int i = 0 ; i < markerLayout.getChildCount() ; i++ )
                    {
                    View child = markerLayout.getChildAt( i );
                    if ( child instanceof GraphItem )
                        {
                        if ( which == 0 )
                            {
                            selectedMarker.select( (GraphItem) child );
                            return;
                            }
                        else
                            {
                            which--;
                            }
                        }
                    }
                
                // item not found, just do no selection
                selectedMarker.select( null );
                }
            }


    @Override
    public void onSaveFormatChosen( int dialogId , int which )
        {
        if ( dialogId == ArrayIds.graph_save_format )
            {
            Intent fileSaveIntent = new Intent( this , FileActivityHost.class );
            // Choice 0 saves a graph file in the graph save directory at location 2; any other
            // choice saves a PNG at location 1, without an internal directory.
            if ( which == 0 )
                {
                fileSaveIntent.putExtra( "extension" , ".mcg" );
                fileSaveIntent.putExtra( "internal_dir" , "graph_saves" );
                fileSaveIntent.putExtra( "location" , 2 );
                }
            else
                {
                fileSaveIntent.putExtra( "extension" , ".png" );
                fileSaveIntent.putExtra( "location" , 1 );
                }
            // Type 0 here and type 1 in the load request; the result returns under request code
            // 71.
            fileSaveIntent.putExtra( "type" , 0 );
            startActivityForResult( fileSaveIntent , 71 );
            }
        }


    @Override
    public void onRequestResult( String[] permissions , int result )
        {
        }
    
    
    /**
     * Also restarts the activity with the panel index through AppContextHolder.restart, as the full
     * screen toggle does.
     */
    private void setSaveOnPause( boolean save )
        {
        // The flag is set on this instance before the restart, so only its own onPause is
        // affected; the new instance starts with saveOnPause true.
        saveOnPause = save;
        Bundle options = new Bundle();
        options.putInt( "spinner_selection" , spinnerSelection );
        AppContextHolder.restart( this , options );
        }
    

    
    void saveGraphBitmap( String path )
        {
        // createBitmap copies the cached bitmap, so the copy is still usable after the drawing
        // cache is disabled on the next line.
        graphLayout.setDrawingCacheEnabled( true );
        Bitmap bitmap = Bitmap.createBitmap( graphLayout.getDrawingCache() );
        graphLayout.setDrawingCacheEnabled( false );

        File pngFile = new File( path );
        // Any existing file at the path is deleted first, so the new PNG replaces it.
        if ( pngFile.exists() )
            {
            pngFile.delete();
            }
        FileOutputStream stream = null;
        try
            {
            stream = new FileOutputStream( pngFile );
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress( Bitmap.CompressFormat.PNG , 100 , stream );
            stream.flush();
            stream.close();
            }
        catch ( FileNotFoundException exc )
            {
            // Both catch blocks show the same save error dialog to the user.
            AlertDialogs.show( this , StringIds.error , StringIds.save_file_error );
            }
        catch ( IOException exc )
            {
            AlertDialogs.show( this , StringIds.error , StringIds.save_file_error );
            // A failed open is caught above, so here the stream exists and is closed as it can be.
            try
                {
                stream.close();
                }
            catch ( IOException closeExc )
                {
                }
            }
        // The media scan runs after the try block, whether or not the write succeeded.
        ArchiveUtils.scanMediaFile( path );
        }

    }
