/*
 * Shows the problems of the current workspace as a paged list and lets the user select, delete,
 * reorder or copy them. Each page holds up to PAGE_SIZE problems, and each problem becomes two
 * MathLayout children of problemList: the problem at an even child index and its result at the
 * next odd one. selection holds absolute problem indexes in ascending order, so a problem stays
 * selected when the user changes pages, and loadPage, clearSelection, selectAll and
 * onMathLayoutClick all keep the row colours in step with that list. The options menu is rebuilt
 * from selection, adjustingPosition and the selected layout each time it is invalidated. Page
 * navigation goes through loadPage, which also sets pageStart and pageEnd; every click handler
 * depends on these to map children to problems.
 */
package com.talvovia.calculator.workspace;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvovia.builder.FormulaParser;
import com.talvovia.calculator.BaseCalculatorActivity;
import com.talvovia.calculator.ColorIds;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StepByStepActivity;
import com.talvovia.calculator.StringIds;
import com.talvovia.calculator.TwoDScrollView;
import com.talvovia.util.IntList;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.ConfirmListener;
import com.talvovia.dialog.ItemPickListener;
import com.talvovia.dialog.ItemPickerDialog;
import com.talvovia.prefs.SettingsActivity;
import com.talvovia.view.MathClickListener;
import com.talvovia.view.MathLayout;
import com.talvovia.view.MathRow;

/**
 * Besides its own menu, this activity is the listener for the page entry field, the confirm and
 * item picker dialogs, and clicks on every MathLayout row it creates.
 */
public class WorkspaceActivity extends BaseCalculatorActivity
    implements View.OnFocusChangeListener, View.OnKeyListener, ItemPickListener,
               ConfirmListener, MathClickListener {

   // No. of problems to load at a time
   private static final int PAGE_SIZE = 50;

   private WorkspaceIO workspace; // workspace being viewed

   private TwoDScrollView problemScroller;
   private LinearLayout   problemList;

   // Page indexes.
   private int pageIndex; // current page they are viewing
   private int pageCount; // total pages in workspace
   private int pageStart; // index of first problem on current page.
   private int pageEnd;   // index of last problem on current page +1

   private LinearLayout pageBar;
   private ImageView    firstPage;
   private ImageView    previousPage;
   private ImageView    nextPage;
   private ImageView    lastPage;
   private EditText     pageEntry;

   private int screenWidth; // Saved display width, used as the minimum width
                            // of the problem list.

   private long savedVersion; // version of workspace when onPause() called.
                              // Used so we know whether or not to refresh the
                              // workspace when onResume() is called.

   private boolean adjustingPosition = false;

   // List of selected problems in workspace where the first element
   //  is the lowest problem index. This is used to determine which 
   // problems have been selected.
   private IntList selection;

   private String[] otherWorkspaces; // names of other workspace for copy to

   /**
    * Restores the selection saved by onSaveInstanceState, builds the list of copy targets, binds
    * the views and shows the current page.
    */
   @Override
   public void onCreate(Bundle inState)
   {
      super.onCreate(inState);

      // A missing or empty saved array gives an empty selection, the same as a fresh start.
      if(inState != null) {
         int[] selectedItems = inState.getIntArray("selected_problems");
         if(selectedItems != null && selectedItems.length >= 1)
            selection = new IntList(selectedItems);
         else
            selection = new IntList();
      }
      else {
         selection = new IntList();
      }

      workspace = WorkspaceManageActivity.getCurrentWorkspace(this);

      // Determine other workspaces available for copying.
      String[] allWorkspaces = WorkspaceIO.listWorkspaces();
      String   curName       = workspace.getName();
      // The array is one shorter than the full list, which relies on the current workspace being
      // one of the listed names.
      otherWorkspaces        = new String[allWorkspaces.length - 1];
      // Names are copied in order until the current name is met; from then on each slot takes the
      // following entry. Example: [A, B, C] with current B gives A, then C in place of B, so the
      // result is [A, C].
      for(int n = 0, skip = 0; n < otherWorkspaces.length; n++) {

         if(skip != 0)
            otherWorkspaces[n] = allWorkspaces[n + 1];
         else if(allWorkspaces[n].equals(curName)) {
            otherWorkspaces[n] = allWorkspaces[n + 1];
            skip = 1;
         }
         else
            otherWorkspaces[n] = allWorkspaces[n];
      }

      setContentView(LayoutRes.view_workspace);

      // Set title
      ActionBar bar = getSupportActionBar();
      if(curName.equals(WorkspaceManageActivity.defaultWorkspaceName))
         bar.setTitle(StringIds.default_);
      else
         bar.setTitle(curName);
      bar.setDisplayHomeAsUpEnabled(true);

      problemScroller = (TwoDScrollView)findViewById(IdRes.problem_scroller);
      problemList     = (LinearLayout)findViewById(IdRes.problem_ll);
      pageBar         = (LinearLayout)findViewById(IdRes.page_bar);
      firstPage       = (ImageView)findViewById(IdRes.first_page);
      previousPage    = (ImageView)findViewById(IdRes.previous_page);
      nextPage        = (ImageView)findViewById(IdRes.next_page);
      lastPage        = (ImageView)findViewById(IdRes.last_page);
      pageEntry       = (EditText)findViewById(IdRes.page_entry);

      setScrollView(problemScroller);

      pageEntry.setOnKeyListener(this);
      pageEntry.setOnFocusChangeListener(this);

      // The problem list is never narrower than the display, even when every formula is short.
      screenWidth = getResources().getDisplayMetrics().widthPixels;
      pageIndex   = 0;

      // Recording the version before the first load means the onResume that follows onCreate sees
      // no change and does not reload.
      savedVersion = workspace.getLastModified();
      refreshPages(false);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Reapplied on every resume, so a change made in the settings screen shows once the user
      // returns here.
      SettingsActivity.applyScientificNotation(this);

      // if workspace changed, need to reload
      if(savedVersion != workspace.getLastModified()) {
         selection.clear();
         refreshPages(false);
      }
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Save last modified time so we know whether or not to refresh the
      // workspace's problem in the onResume() call.
      savedVersion = workspace.getLastModified();

      // Leaving the activity also ends position-adjusting mode, so the next click after returning
      // selects instead of moving.
      adjustingPosition= false;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Saved under the same key that onCreate reads back.
      outState.putIntArray("selected_problems", selection.toArray());
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Visibility is set on every rebuild, so supportInvalidateOptionsMenu must be called
      // whenever selection, adjustingPosition or the selected layout changes.
      getSupportMenuInflater().inflate(MenuRes.workspace_view, menu);
      // While adjusting position, only cancel is left of these items.
      if(adjustingPosition) {
         menu.findItem(IdRes.delete).setVisible(false);
         menu.findItem(IdRes.adjust_position).setVisible(false);
         menu.findItem(IdRes.copy).setVisible(false);
         menu.findItem(IdRes.settings).setVisible(false);
         menu.findItem(IdRes.select_all).setVisible(false);
      }
      else {
         menu.findItem(IdRes.cancel).setVisible(false);

         // With no problems selected, copy stays visible only if a layout is selected, because
         // copy then goes to the clipboard instead of another workspace.
         if(selection.isEmpty()) {
            menu.findItem(IdRes.delete).setVisible(false);
            menu.findItem(IdRes.adjust_position).setVisible(false);
            if(getSelectedLayout() == null)
               menu.findItem(IdRes.copy).setVisible(false);
         }
         else if(otherWorkspaces.length == 0)
            menu.findItem(IdRes.copy).setVisible(false);

         // The default workspace has no settings screen here.
         if(workspace.getName().equals(WorkspaceManageActivity.defaultWorkspaceName))
            menu.findItem(IdRes.settings).setVisible(false);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean callSuper = true;
      int itemId = item.getItemId();

      if(itemId == IdRes.settings) {
         Intent intent = new Intent(this, WorkspaceSettingsActivity.class);
         startActivity(intent);
      }
      else if(itemId == IdRes.select_all) {
         clearEditor();

         // Acts as a toggle: if every problem in the workspace is already selected, the selection
         // is cleared; otherwise everything is selected.
         if(selection.size() == workspace.getCurrentSize())
            clearSelection();
         else
            selectAll();

         supportInvalidateOptionsMenu();
      }
      else if(itemId == IdRes.delete) {
         // Deletion happens later, in onConfirmed, and only if the user confirms.
         ConfirmDialog.show(this, StringIds.delete, StringIds.delete_msg);
      }
      else if(itemId == IdRes.copy) {
         // A selected layout takes priority: its content goes to the clipboard. Otherwise the
         // selected problems are offered for copying to one of the other workspaces.
         MathLayout selected = getSelectedLayout();
         if(selected != null) {
            copyToClipboard();
            Toast.makeText(this, StringIds.Copied_to_Clipboard, Toast.LENGTH_LONG).show();
         }
         else if(selection.size() > 0 && otherWorkspaces.length > 0)
            ItemPickerDialog.show(this, StringIds.Copy_to, otherWorkspaces);
      }
      else if(itemId == IdRes.adjust_position) {
         // The next click on a problem or result is handled by onMathLayoutClick as the target for
         // moving the selected problems.
         adjustingPosition = true;
         Toast.makeText(this, StringIds.adjust_position_toast, Toast.LENGTH_LONG).show();
         supportInvalidateOptionsMenu();
      }
      else if(itemId == IdRes.cancel) {
         adjustingPosition = false;
         supportInvalidateOptionsMenu();
      }
      else
         callSuper = super.onOptionsItemSelected(item);

      return callSuper;
   }

   /**
    *  Event handler for when a menu item is selected.
    */
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item)
   {
      boolean callSuper = true;

      // The action bar home button closes this activity instead of navigating elsewhere.
      if (item.getItemId() == android.R.id.home) {
         finish();
         callSuper = true;
      }
      else {
         callSuper = super.onMenuItemSelected(featureId, item);
      }

      return callSuper;
   }

   @Override
   protected void onLayoutSelected(MathLayout selected)
   {
      // Selecting a layout and selecting problems exclude each other, so the problem selection is
      // dropped and its colours reset.
      clearSelection();

      // Update menu options
      supportInvalidateOptionsMenu();
   }

   @Override
   public void onConfirmed(int actionId, boolean confirmed)
   {
      if(confirmed) {
         // Only a confirmed delete does anything; declined dialogs and other action ids are
         // ignored.
         if(actionId == StringIds.delete) {
            deleteSelected();
         }
      }
   }

   @Override
   public void onValuePicked(int actionId, int selValue)
   {
   }

   @Override
   public void copyToWorkspace(String[] choices, int selection)
   {
      // The parameter named selection is the picked index into choices, which hides the field;
      // this.selection is the set of problems.
      WorkspaceIO target = new WorkspaceIO(choices[selection]);
      // Free room is max minus current size. Example: max 100, current 98 and 3 selected gives 2 <
      // 3, so nothing is copied and an error is shown.
      if(target.getMaxSize() - target.getCurrentSize() < this.selection.size())
         AlertDialogs.show(this, StringIds.error,
                           StringIds.not_enough_room_in_workspace);
      else {
         int           end = this.selection.size();
         // One WorkspaceData is reused for every problem; problems that fail to load are skipped.
         WorkspaceData data = new WorkspaceData(); 
         for(int i = 0; i < end; i++) {
            if(workspace.loadProblem(this.selection.get(i), true, data) != null)
               target.addProblem(data);
         }
      }
   }

   private void clearSelection()
   {
      // Only selected problems on the visible page need their colours reset; the others are just
      // removed from the list. Example: with pageStart 50, problem 53 maps to children 6 and 7.
      if(!selection.isEmpty()) {
         int problemColor = getResources().getColor(ColorIds.problem_bg);
         int resultColor  = getResources().getColor(ColorIds.result_bg);
         int end          = selection.size();

         int pIndex; // index of problem on page.
         for(int i = 0; i < end; i++) {
            pIndex = selection.get(i);
            if(pIndex >= pageStart && pIndex < pageEnd) {

               // 2 problem list children per problem. Problem at
               // even index and result at odd index.
               pIndex = (pIndex - pageStart) * 2;
               ((MathLayout)problemList.getChildAt(pIndex)
                                       ).setBackgroundColor(problemColor);
               ((MathLayout)problemList.getChildAt(pIndex + 1)
                                       ).setBackgroundColor(resultColor);
            }
         }
         selection.clear();
      }
   }

   /**
    * Colours every row on the page as selected, then fills selection with every problem index in
    * the workspace.
    */
   private void selectAll()
   {
      selection.clear();

      int end = problemList.getChildCount();
      int selectedProblemColor =
         getResources().getColor(ColorIds.selected_android_blue);
      int selectedResultColor  =
         getResources().getColor(ColorIds.android_blue);

      int color;
      for(int i = 0; i < end; i++) {
         // Even children are problems and odd children are results, so they take different
         // selected colours.
         color = ((i % 2) == 0 ? selectedProblemColor : selectedResultColor);
         ((MathLayout)problemList.getChildAt(i)).setBackgroundColor(color);
      }

      // Select every problem in the workspace, not only those on this page.
      end = workspace.getCurrentSize();
      // Indexes are added from 0 upward, which keeps the list in ascending order.
      for(int i = 0; i < end; i++)
         selection.add(i);
   }

   /**
    * Because selection is ascending, walking it backwards means removing a problem never changes
    * the index of a selected problem still waiting to be removed.
    */
   private void deleteSelected()
   {
      // Remove from the highest index down.
      for(int i = selection.size() - 1; i >= 0; i--)
         workspace.removeProblem(selection.get(i));
      selection.clear();

      supportInvalidateOptionsMenu();
      // The problem count changed, so the page count and the current page must be recomputed.
      refreshPages(false);
   }

   /**
    *  Recalculates the page count and reloads the current page.
    *  @param scrollToTop  If true, the problem list is scrolled back to its
    *                      start.
    */
   private void refreshPages(boolean scrollToTop)
   {
      // determine number of pages
      int problemCount = workspace.getCurrentSize();
      // An empty workspace also counts as a single page, which keeps pageIndex at 0.
      if(problemCount <= PAGE_SIZE) {
         // there is only one page of data.
         pageBar.setVisibility(View.GONE);
         pageCount = 1;
      }
      else {
         pageBar.setVisibility(View.VISIBLE);
         // Rounds up. Example: 120 problems gives (119 / 50) + 1 = 3 pages, and 100 problems gives
         // 2.
         pageCount = ((problemCount - 1) / PAGE_SIZE) + 1;
      }

      // Clamps after deletions shrink the workspace. Example: on page index 2 with 3 pages,
      // dropping to 100 problems leaves 2 pages, so the page index becomes 1.
      if(pageIndex >= pageCount)
         pageIndex = pageCount - 1;
      loadPage(pageIndex, scrollToTop);
   }

   /**
    * Called when some math is clicked
    * @param ml  The math layout that was clicked
    */
   @Override
   public void onMathLayoutClick(MathLayout ml)
   {
      // Find the clicked child; two children per problem.
      int end         = problemList.getChildCount();
      int problemIndex = -1;
      boolean resultClicked = false;
      // Children alternate problem and result, so i / 2 is the problem's offset on the page and an
      // odd i means its result was clicked. Example: child 7 on a page starting at 50 is the
      // result of problem 53.
      for(int i = 0; i < end; i++) {
         if(ml == problemList.getChildAt(i)) {
            problemIndex = pageStart + i / 2;
            if(i % 2 == 1)
               resultClicked = true;
            break;
         }
      }

      if(problemIndex >= 0) {
         if(adjustingPosition) {
            // The clicked problem becomes the target for moving the selection, together with
            // whether its result half was tapped. Afterwards the mode ends and the page is
            // reloaded, because the order has changed.
            workspace.reorderProblems(selection, problemIndex, resultClicked);
            selection.clear();
            adjustingPosition = false;

            supportInvalidateOptionsMenu();
            refreshPages(false);
         }
         else {
            if(resultClicked) {

               WorkspaceData data = workspace.loadProblem(problemIndex,
                                                          true, null);
               // Only results that carry step data open the step view; other result clicks, and
               // those whose problem fails to load, fall through and toggle selection like a
               // problem click.
               if(data != null && data.items != null && data.items.length > 0) {

                  // The step view receives the loaded steps and the problem's digit grouping size.
                  Intent intent = new Intent(this, StepByStepActivity.class);
                  intent.putExtra("steps", data.items);
                  intent.putExtra("digit_grouping_size", data.digitGroupingSize);

                  startActivityForResult(intent, 0);
                  return;
               }
            }

            clearEditor();

            // Try and find index in selection array that is >= problemIndex.
            // Assumed selection list is sorted from lowest to highest value.
            end = selection.size();
            // A linear scan finds the first selected index at or above the clicked one. If the two
            // are equal the problem is unselected; otherwise it is inserted at that position to
            // keep the list ascending. Example: [2, 5, 9] clicked at 7 stops at 9, giving [2, 5,
            // 7, 9].
            boolean unselect = false;
            int     pIndex;
            int     i;
            for(i = 0; i < end; i++) {
               pIndex = selection.get(i);
               if(pIndex < problemIndex)
                  continue;
               else if(pIndex == problemIndex) {
                  // The problem has been found in the selected list.
                  // This means it is being unselected.
                  unselect = true;
                  selection.removeAt(i);
               }
               break;
            }

            if(!unselect) {
               if(i >= end)
                  selection.add(problemIndex);
               else
                  selection.insert(i, problemIndex);
            }

            // 2 children per problem. Problem at even index and result at
            // odd index.
            i = (problemIndex - pageStart) * 2;
            ((MathLayout)problemList.getChildAt(i)
                     ).setBackgroundColor((unselect ?
                                           getResources().getColor(ColorIds.problem_bg) :
                                           getResources().getColor(ColorIds.selected_android_blue)));

            ((MathLayout)problemList.getChildAt(i + 1)
                     ).setBackgroundColor((unselect ?
                                           getResources().getColor(ColorIds.result_bg) :
                                           getResources().getColor(ColorIds.android_blue)));
            // end still holds the selection size from before the toggle. The menu is only rebuilt
            // when the selection becomes empty or gains its first entry, since that is what
            // changes item visibility.
            if((unselect && selection.size() == 0) || (!unselect && end == 0))
               supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    *  Move the passed page into view.
    *  @param scrollToTop  If true, the problem list is scrolled back to its
    *                      start.
    */
   private void loadPage(int pageNo, boolean scrollToTop)
   {
      // The entry field shows the page number counting from 1.
      pageIndex = pageNo;
      pageEntry.setText(Integer.toString(pageNo + 1));

      // Set start and end indexes here because they are needed in
      // onMathLayoutClick().
      if(pageNo == 0) {
         pageStart = 0;
         firstPage.setVisibility(View.INVISIBLE);
         previousPage.setVisibility(View.INVISIBLE);
      }
      else {
         // Example: page index 2 starts at problem 100.
         pageStart = pageNo * PAGE_SIZE;
         firstPage.setVisibility(View.VISIBLE);
         previousPage.setVisibility(View.VISIBLE);
      }

      pageEnd    = pageStart + PAGE_SIZE;
      int curEnd = workspace.getCurrentSize();
      // The last page is cut short at the workspace size. Example: 120 problems on page index 2
      // gives pageEnd 120 and hides the next and last buttons.
      if(pageEnd >= curEnd) {
         pageEnd = curEnd;
         nextPage.setVisibility(View.INVISIBLE);
         lastPage.setVisibility(View.INVISIBLE);
      }
      else {
         nextPage.setVisibility(View.VISIBLE);
         lastPage.setVisibility(View.VISIBLE);
      }

      // Rows are rebuilt from scratch, and each problem is added before its result to keep the
      // even/odd child layout the other methods rely on.
      problemList.removeAllViews();
      problemList.setMinimumWidth(screenWidth);

      int resultColor  = getResources().getColor(ColorIds.result_bg);
      int problemColor = getResources().getColor(ColorIds.problem_bg);

      int selectedResultColor = getResources().getColor(ColorIds.android_blue);
      int selectedProblemColor =
         getResources().getColor(ColorIds.selected_android_blue);

      // pageEnd is the index of the item plus 1.
      WorkspaceData data = new WorkspaceData();

      int selectionSize = selection.size();
      int selectionIndex;
      int problemIndex;
      // selectionIndex and problemIndex act as a cursor into the ascending selection. problemIndex
      // holds the next selected problem at or after pageStart, or pageEnd when none is left, and
      // pageEnd never matches a row. Example: selection [3, 60, 75] with pageStart 50 stops at 60.
      if(selectionSize > 0) {
         selectionIndex = -1;
         problemIndex   = -1;

         // Find the first selected problem at or after the page start.
         while(problemIndex < pageStart) {
            selectionIndex++;
            if(selectionIndex >= selectionSize) {
               problemIndex = pageEnd;
               break;
            }
            problemIndex = selection.get(selectionIndex);
         }
      }
      else {
         selectionIndex = 0;
         problemIndex   = pageEnd;
      }

      for(int i = pageStart; i < pageEnd; i++) {
         // Building the page stops at the first problem that fails to load.
         if(workspace.loadProblem(i, false, data) == null) {
            System.out.println("ViewWorkspaceActivity::loadPage Error reading workspace problem " + workspace.getName() + ", " + i);
            break;
         }

         boolean selected;
         // When a row matches the cursor, the cursor moves to the next selected index, so each
         // page costs a single pass over the selection.
         if(i == problemIndex) {
            selected = true;
            selectionIndex++;
            if(selectionIndex < selectionSize)
               problemIndex = selection.get(selectionIndex);
            else
               problemIndex = pageEnd;
         }
         else
            selected = false;

         // problem
         MathRow mathrow = FormulaParser.buildFormula(this, data.name,
                                                      data.digitGroupingSize,
                                                      false);
         MathLayout math = new MathLayout(this, mathrow);
         math.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
         math.disableEditing();
         // Clicks on the problem layout come back to onMathLayoutClick.
         math.setOnMlClickListener(this);

         if(selected)
            math.setBackgroundColor(selectedProblemColor);
         else
            math.setBackgroundColor(problemColor);
         problemList.addView(math);

         // result
         mathrow = FormulaParser.buildFormula(this, data.description,
                                              data.digitGroupingSize, false);
         math    = new MathLayout(this, mathrow);
         math.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
         math.disableEditing();
         // Result rows report clicks too; onMathLayoutClick tells them apart by their odd child
         // index.
         math.setOnMlClickListener(this);

         if(selected)
            math.setBackgroundColor(selectedResultColor);
         else
            math.setBackgroundColor(resultColor);
         problemList.addView(math);
      }

      // The list is scrolled back to its top-left corner.
      if(scrollToTop)
         problemScroller.scrollToPosition(0, 0);
   }

   public final void firstPageClick(View view)
   {
      // Page 0 always exists, so no bounds check is needed here.
      loadPage(0, true);
   }

   public final void previousPageClick(View view)
   {
      // Moves back one page, but only when not already on the first page.
      if(pageIndex != 0)
         loadPage(pageIndex - 1, true);
   }

   public final void nextPageClick(View view)
   {
      // Moves forward one page, but only when another page follows.
      if(pageIndex < (pageCount - 1))
         loadPage(pageIndex + 1, true);
   }

   public final void lastPageClick(View view)
   {
      // pageCount is at least 1, so the target page is never negative.
      loadPage(pageCount - 1, true);
   }

   // implements OnFocusChangeListener
   @Override
   public final void onFocusChange(View view, boolean hasfocus)
   {
      // Runs on both gaining and losing focus, so leaving the field jumps to whatever number it
      // holds.
      if(view == pageEntry)
         goToEnteredPage();
   }

   // implements OnKeyListener
   @Override
   public boolean onKey(View view, int keyCode, KeyEvent event)
   {
      // Only an Enter key press is consumed; every other key goes through to the EditText as
      // normal.
      boolean consume = false;

      if(view == pageEntry) {
         if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_ENTER) {
               goToEnteredPage();
               consume = true;
            }
         }
      }
      return consume;
   }

   /**
    * Reads the number in the page entry field and moves to that page.
    */
   private void goToEnteredPage()
   {
      String entry = pageEntry.getText().toString();
      try {
         // The entry counts from 1 and is clamped to a valid page index. Example: "7" with 3 pages
         // gives 6, then 2; "0" gives -1, then 0.
         int entryVal = Integer.valueOf(entry).intValue() - 1;
         if(entryVal >= pageCount)
            entryVal = pageCount - 1;
         else if(entryVal < 0)
            entryVal = 0;

         loadPage(entryVal, true);
      }
      catch(NumberFormatException e) {} // nop on error
   }
}
