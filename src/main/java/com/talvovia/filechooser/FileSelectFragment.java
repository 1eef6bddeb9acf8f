/*
 * Shows a browsable list of the folders and files under a root folder so the user can pick a file
 * to save (type 0) or load (type 1), and returns the chosen path to the hosting activity as its
 * result. onCreateView reads the arguments, fixes the root in directory, and starts currentDir
 * there or at a remembered external path inside it. Folder clicks, filter changes, history and
 * goUp each change currentDir and then call refreshList, which rebuilds every row. Context menu
 * actions record the row's name in contextItemName, and the rename, delete, create and overwrite
 * dialogs are answered through handleDialogInput and handleDialogConfirm, matched by the dialog's
 * title id.
 */
package com.talvovia.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvovia.dialog.AlertDialogs;
import com.talvovia.dialog.ConfirmDialog;
import com.talvovia.dialog.InputDialogs;
import com.talvovia.calculator.DimenRes;
import com.talvovia.calculator.DrawableIds;
import com.talvovia.calculator.IdRes;
import com.talvovia.calculator.LayoutRes;
import com.talvovia.calculator.MenuRes;
import com.talvovia.calculator.StringIds;
import com.talvovia.util.AppContextHolder;
import com.talvovia.prefs.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class FileSelectFragment extends SherlockFragment implements OnClickListener, OnItemSelectedListener {
    /**
     * Spinner position used by the last listing, and -1 before the first one. onItemSelected
     * compares against it, so a selection event that reports the position already listed does not
     * rebuild the rows again.
     */
    private int filterPosition = -1;
    /**
     * Besides choosing the root, a value of 1 makes onPause remember the current folder and
     * onCreateView restore it.
     */
    private int location;
    private String extension;
    /**
     * In mode 1 the name field is hidden and the button needs a selected file; in mode 0 the
     * button needs a non-empty name.
     */
    private int type;
    private EditText fileNameEdit;
    private TextView pathView;
    private Spinner filterSpinner;
    private File currentDir;
    /**
     * Holds a subfolder name from the arguments until onCreateView replaces it with the absolute
     * root path. goUp never climbs above this path, and the path label is shown relative to it.
     */
    private String directory;
    private LinearLayout contentLayout;
    private ArrayAdapter filterAdapter;
    /**
     * The highlighted file row and its name in the current listing; refreshList clears both
     * because it replaces all rows.
     */
    private View selectedView;
    private String selectedName;
    /**
     * The row that opened the last context menu and the name read from it, kept so that the later
     * dialog callbacks know which item to rename or delete.
     */
    private View contextView = null;
    private String contextItemName = null;
    /**
     * Absolute paths of previously shown folders, newest last, capped at 20 entries by
     * pushHistory.
     */
    private LinkedList pathHistory = new LinkedList();
    
    Button actionButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        location = 1; // external storage
        type = 0; // save
        directory = "";
        extension = "";
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("location"))
                location = args.getInt("location");
            if (args.containsKey("type"))
                type = args.getInt("type");
            if (args.containsKey("dir"))
                directory = args.getString("dir");
            if (args.containsKey("extension"))
                extension = args.getString("extension");
        }

        View content = inflater.inflate(LayoutRes.file_select, null);

        if (location == 0) // internal storage
            currentDir = AppContextHolder.context.getDir(directory, 0);
        else {
            currentDir = Environment.getExternalStorageDirectory();
            currentDir = new File(currentDir, directory);
        }
        // From here on directory is the absolute root. For example, a root of /r/calc with a
        // remembered /r/calc/old starts in old, while a remembered /r/other is ignored because it
        // does not start with the root.
        directory = currentDir.getAbsolutePath();
        if (location == 1) {
            String path = SettingsActivity.getExternalPath(getActivity());
            if (path != null) {
                File dir = new File(path);
                if (dir.exists() && dir.getAbsolutePath().startsWith(directory))
                    currentDir = dir;
            }
        }
        fileNameEdit = (EditText)content.findViewById(IdRes.file_name);
        actionButton = (Button)content.findViewById(IdRes.action_button);
        pathView = (TextView)content.findViewById(IdRes.path);
        filterSpinner = (Spinner)content.findViewById(IdRes.file_ext_filter);
        contentLayout = (LinearLayout)content.findViewById(IdRes.contents);

        // Starts disabled because the name field is empty; the watcher below enables it only while
        // the field has text.
        actionButton.setEnabled(false);
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionButton.setEnabled(s.length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        if (type == 0)
            actionButton.setText(StringIds.Save);
        else {
            // Load mode has no name to type, so the field is removed and the filter spinner takes
            // the whole row.
            actionButton.setText(StringIds.Load);
            fileNameEdit.setVisibility(View.GONE);
            filterSpinner.getLayoutParams().width = LayoutParams.FILL_PARENT;
        }
        
        filterAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Position 0 filters by the given extension and position 1 shows all files, the index that
        // refreshList tests.
        filterAdapter.add("*" + extension);
        filterAdapter.add("*.*");
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(this);
        
        refreshList();
        return content;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stores the folder being shown so that the next onCreateView can reopen it if it still
        // lies under the root.
        if (location == 1)
            SettingsActivity.setExternalPath(getActivity(), currentDir.getAbsolutePath());
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(MenuRes.file_context_menu, menu);
        // Only the view is stored here; its name is read in onContextItemSelected when an action
        // is chosen.
        contextView = v;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A null view means no menu was opened from one of this fragment's rows, so the item goes
        // to the default handling.
        if (contextView == null)
            return super.onContextItemSelected(item);
        boolean result=true;
        int id = item.getItemId();
        // File rows are plain TextViews, while folder rows are LinearLayouts whose child at index
        // 1 holds the name.
        if (contextView instanceof TextView) // file
            contextItemName = ((TextView)contextView).getText().toString();
        else if (contextView instanceof LinearLayout) { // folder
            LinearLayout ll = (LinearLayout)contextView;
            TextView tv = (TextView)ll.getChildAt(1);
            contextItemName = tv.getText().toString();
        }
        else
            return super.onContextItemSelected(item);
        // Rename and delete only open dialogs; the actual work happens in handleDialogInput and
        // handleDialogConfirm, which use contextItemName.
        if (id == IdRes.rename) {
            InputDialogs.show(getActivity(), StringIds.Rename, StringIds.Rename, contextItemName);
        } else if (id == IdRes.delete) {
            ConfirmDialog.show(getSherlockActivity(), StringIds.delete, StringIds.delete_msg);
        } else if (id == IdRes.move) {
            // Move and copy only hand the file and a move flag to the host's clipboard; pasteFile
            // carries out the operation later.
            File file = new File(currentDir, contextItemName);
            FileActivityHost activityHost = (FileActivityHost)getActivity();
            activityHost.setClipboardFile(file, true);
        } else if (id == IdRes.copy) {
            File file = new File(currentDir, contextItemName);
            FileActivityHost activityHost = (FileActivityHost)getActivity();
            activityHost.setClipboardFile(file, false);
        } else
            result = super.onContextItemSelected(item);
        return result;
    }
    
    private void refreshList() {
        contentLayout.removeAllViews();
        // When external storage is not mounted, a single message row replaces the listing, and the
        // filter position, selection and path label are left untouched.
        if (location == 1 && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Resources res = getActivity().getResources();
            TextView tv = new TextView(getActivity());
            int pad = res.getDimensionPixelSize(DimenRes.file_sel_text_pad);
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            tv.setText(StringIds.no_exteral_storage_acces);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(DimenRes.file_sel_text_size));
            tv.setMinimumHeight(res.getDimensionPixelSize(DimenRes.folder_icon_height));
            tv.setPadding(pad, pad, pad, pad);
            contentLayout.addView(tv);
        } else {
            // Recorded so that onItemSelected can tell a real filter change from a repeat of the
            // current one.
            filterPosition = filterSpinner.getSelectedItemPosition();
            File[] files = currentDir.listFiles();
            // A folder that is missing or cannot be read lists as empty.
            if (files == null)
                files = new File[0];
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> folders = new ArrayList<String>();
            // Folders are listed regardless of the filter. A file is kept if the all-files filter
            // is chosen, if no extension was given, or if its name ends with the extension; with
            // ".txt", a.txt passes and a.TXT does not, because endsWith is case-sensitive.
            for (File file : files) {
                if (file.isDirectory())
                    folders.add(file.getName());
                else if (filterPosition == 1 || extension.equals("") || file.getName().endsWith(extension))
                    names.add(file.getName());
            }
            // Each group is sorted without regard to case, and all folders are shown before any
            // file.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
            for (String folder : folders)
                addFolderView(folder);
            for (String name : names)
                addFileView(name);
            
            // The old selection disappears with the old rows, so in load mode the button waits for
            // a new one.
            if (type == 1)
                actionButton.setEnabled(false);
            selectedView = null;
            selectedName = null;
            
            // The label is relative to the root. For example, root /r/calc with current
            // /r/calc/a/b gives /a/b and then a/b; at the root itself it is empty.
            String currentPath = currentDir.getAbsolutePath();
            currentPath = currentPath.substring(directory.length(), currentPath.length());
            if (currentPath.length() > 0 && currentPath.charAt(0) == '/')
                currentPath = currentPath.substring(1, currentPath.length());
            pathView.setText(currentPath);
        }
    }
    
    private void addFolderView(String name) {
        // The folder layout must keep the name in child 1, the index that onClick and
        // onContextItemSelected read.
        LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(LayoutRes.folder_ll, null);
        TextView tv = (TextView)ll.getChildAt(1);
        tv.setText(name);
        ll.setOnClickListener(this);
        ll.setOnCreateContextMenuListener(this);
        contentLayout.addView(ll);
    }

    /**
     * Builds a file row in code. The padding is set after the background because a background
     * drawable can replace a view's padding, and onClick reapplies it in the same order.
     */
    private void addFileView(String name) {
        Resources res = getActivity().getResources();
        TextView tv = new TextView(getActivity());
        int pad = res.getDimensionPixelSize(DimenRes.file_sel_text_pad);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setText(name);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(DimenRes.file_sel_text_size));
        tv.setBackgroundResource(DrawableIds.file_bg_selector);
        tv.setMinimumHeight(res.getDimensionPixelSize(DimenRes.folder_icon_height));
        tv.setPadding(pad, pad, pad, pad);
        tv.setOnClickListener(this);
        tv.setOnCreateContextMenuListener(this);
        contentLayout.addView(tv);
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Rebuilds only when the chosen filter differs from the one used for the current rows.
        if (filterPosition != position)
            refreshList();
    }
    @Override
    public void onNothingSelected(AdapterView parent) {
    }
    
    @Override
    public void onClick(View v) {
        // Acts only if the clicked view is one of the rows in the current listing.
        int count = contentLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (contentLayout.getChildAt(i) == v) {
                if (v instanceof LinearLayout) {
                    // clicked on a folder
                    pushHistory();
                    LinearLayout ll = (LinearLayout)v;
                    TextView t = (TextView)ll.getChildAt(1);
                    CharSequence name = t.getText();
                    currentDir = new File(currentDir, name.toString());
                    refreshList();
                }
                else if (v instanceof TextView) {
                    // clicked on a file
                    int pad = getActivity().getResources().getDimensionPixelSize(DimenRes.file_sel_text_pad);
                    // Puts the previously highlighted row back to its normal background before
                    // highlighting the new one.
                    if (selectedView != null) {
                        selectedView.setBackgroundResource(DrawableIds.file_bg_selector);
                        selectedView.setPadding(pad, pad, pad, pad);
                    }
                    selectedView = v;
                    selectedName = ((TextView)v).getText().toString();
                    v.setBackgroundResource(DrawableIds.file_bg_pressed);
                    v.setPadding(pad, pad, pad, pad);
                    // In save mode, filling the field enables the button through the text watcher;
                    // in load mode the selection alone enables it.
                    if (type == 0)
                        fileNameEdit.setText(selectedName);
                    else
                        actionButton.setEnabled(true);
                }
                break;
            }
        }
    }
    
    private void pushHistory() {
        // Once the list holds more than 20 entries, the oldest ones are dropped.
        pathHistory.add(currentDir.getAbsolutePath());
        while (pathHistory.size() > 20)
            pathHistory.removeFirst();
    }
    
    /**
     * Returns true only after showing the last stored folder. It returns false when the history is
     * empty or when that folder no longer exists, and in the second case the whole history is
     * cleared.
     */
    final boolean popHistory() {
        boolean result = true;
        if(pathHistory.isEmpty()) {
            result = false;
        } else {
            File dir = new File((String)pathHistory.removeLast());
            if(!dir.exists()) {
                pathHistory.clear();
                result = false;
            } else {
                currentDir = dir;
                refreshList();
            }
        }
        return result;
    }
    
    final void goUp() {
        // The parent is found by cutting at the last '/'. With root /r/calc, moving up from
        // /r/calc/a goes to /r/calc, whose length of 7 is at least the root's 7; from /r/calc the
        // parent /r is shorter, so nothing happens.
        String currentPath = currentDir.getAbsolutePath();
        currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
        if (currentPath.length() >= directory.length()) {
            pushHistory();
            String path = currentDir.getAbsolutePath();
            currentDir = new File(path.substring(0, path.lastIndexOf('/')));
            refreshList();
        }
    }
    
    final void createFolder() {
        // The dialog's title id, Create_Folder, is what handleDialogInput uses to recognise the
        // reply.
        InputDialogs.show(getActivity(), StringIds.Create_Folder, StringIds.create, "");
    }

    final void save() {
        // The first attempt never overwrites; an existing file leads to a confirmation that calls
        // back with overwrite set to true.
        finishWithResult(false);
    }
    
    private void finishWithResult(boolean overwrite) {
        String fileName;
        // Load mode returns the selected file and does nothing if no file is selected.
        if (type == 1) {
            if (selectedView == null)
                return;
            fileName = currentDir.getAbsolutePath() + "/" + selectedName;
        }
        else {
            if (type == 0 && fileNameEdit.getText().length() <= 0)
                return;
            String name = fileNameEdit.getText().toString();
            fileName = currentDir.getAbsolutePath() + "/" + name;
            // The extension is added when it is missing. For example, with ".txt", notes becomes
            // notes.txt, while notes.txt stays unchanged.
            if (!name.endsWith(extension))
                fileName += extension;
            File file = new File(fileName);
            if (!overwrite && file.exists()) {
                // Stops here; a confirmed Overwrite dialog comes back through handleDialogConfirm
                // and calls this method again with overwrite true.
                ConfirmDialog.show(getSherlockActivity(), StringIds.Overwrite, StringIds.item_overwrite_msg);
                return;
            }
        }
        Intent intent = new Intent();
        // The caller receives the full path and the mode under the keys file_path and type.
        intent.putExtra("file_path", fileName);
        intent.putExtra("type", type);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
    
    final void cancel() {
        // Ends without setting a result, so the caller gets whatever result was set before, which
        // by default is a cancel.
        getActivity().finish();
    }

    final void pasteFile(File file) {
        FileActivityHost activityHost = (FileActivityHost)getActivity();
        // The pasted item keeps its name in the current folder. An existing item of the same name
        // is never replaced; an error is shown instead, and a cut item stays cut.
        File newFile = new File(currentDir, file.getName());
        if (newFile.exists())
            AlertDialogs.show(activityHost, StringIds.error, StringIds.item_name_exists);
        else {
            // For a move, the item is renamed into place and the clipboard is emptied. For a copy,
            // the host's clipboard is left as it is, so the same item can be pasted again.
            if (activityHost.takeMoveRequested()) {
                file.renameTo(newFile);
                activityHost.setClipboardFile(null, false);
            } else
                FileOps.copyDirectory(file, newFile);
            refreshList();
        }
    }
    
    final void handleDialogInput(int title, String result) {
        // Any reply first passes AppContextHolder.isValidName, and a rejected name only shows an
        // error.
        if (!AppContextHolder.isValidName(result))
            AlertDialogs.show(getSherlockActivity(), StringIds.error, StringIds.invalid_name);
        else {
            if (title == StringIds.Create_Folder) {
                File dir = new File(currentDir, result);
                if (!dir.exists()) {
                    // The new folder becomes the current one, so the listing then shows its
                    // contents.
                    currentDir = dir;
                    currentDir.mkdir();
                    refreshList();
                }
                else {
                    AlertDialogs.show(getSherlockActivity(), StringIds.error, StringIds.item_name_exists);
                }
            }
            else if (title == StringIds.Rename && contextItemName != null) {
                File file = new File(currentDir, contextItemName);
                File newFile = new File(currentDir, result);
                if (newFile.exists()) {
                    AlertDialogs.show(getSherlockActivity(), StringIds.error, StringIds.item_name_exists);
                }
                else {
                    file.renameTo(newFile);
                    refreshList();
                }
            }
        }
    }
    
    final void handleDialogConfirm(int title, boolean confirmed) {
        if (confirmed) {
            // A confirmed delete removes the context menu's item together with its contents. A
            // confirmed Overwrite reruns finishWithResult and skips the existence check.
            if (title == StringIds.delete) {
                if (contextItemName != null) {
                    File file = new File(currentDir, contextItemName);
                    FileOps.deleteRecursively(file);
                    refreshList();
                }
            }
            else if (title == StringIds.Overwrite) {
                finishWithResult(true);
            }
        }
    }
}
