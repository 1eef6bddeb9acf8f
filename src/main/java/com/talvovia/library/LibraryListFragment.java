/*
 * Lists the names of either the expressions or the functions held by LibraryIO, chosen by the
 * "type" argument. Tapping a name opens LibraryActivity for that definition.
 */
package com.talvovia.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvovia.calculator.LayoutRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LibraryListFragment extends SherlockListFragment{
	
	private int type;
	private ArrayAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
		// Missing arguments default to the expressions list. Any other value shows functions.
		type = 0;
		final Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("type"))
			type = bundle.getInt("type");
		
		// The list is rebuilt again on resume, so edits made in LibraryActivity appear when the
		// user returns.
		refreshList();

		return inflater.inflate(LayoutRes.library_manage, null);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		refreshList();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		final Intent intent = new Intent(getActivity(), LibraryActivity.class);
		// Any nonzero type is sent on as 1.
		intent.putExtra("type", type == 0 ? 0 : 1);
		intent.putExtra("name", (String)adapter.getItem(position));
		startActivity(intent);
	}	
	
	final void refreshList(){
		// Reads the live map and builds a fresh adapter each time, so positions always match the
		// current names.
		final TreeMap map = type == 0 ? LibraryIO.getExpressions() : LibraryIO.getFunctions();
		final List<String> groups = new ArrayList<String>();
		
		for(Object o : map.entrySet()){
			Map.Entry e = (Map.Entry)o;
			groups.add((String)e.getKey());
		}		
		
		adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, groups);
        setListAdapter(adapter);
	}
}
