/*
 * Reads the names of the files in the app folder under external storage, sorts them, and shows
 * them as a single-choice list beside the fragment, which gets the last list index as its "total"
 * argument. A tapped row sets the fragment's list-click flag and then asks it to play that row, so
 * the list index and the play index match. Back is handed to the fragment.
 */
package com.elrivio.millinaghmay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrivio.millinaghmay.extras.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the tracks saved by the online player's download item, in
 * <external storage>/<application_name>/, and hosts PlayerOfflineFragment, which plays them.
 */
public class PlayerOfflineActivity extends Activity
{
	int position=0;
	List<String> allNames=new ArrayList<String>();
	ListView listview;
	PlayerOfflineFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		// list() returns null when the folder does not exist, which leaves the list empty and
		// total at -1.
		String[] files=new File(Environment.getExternalStorageDirectory()+"/"+Constant.application_name).list();
		if (files!=null)
		{
			Arrays.sort(files);
			allNames.addAll(Arrays.asList(files));
		}
		listview=(ListView)findViewById(R.id.listview);
		listview.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,allNames));
		fragment=new PlayerOfflineFragment();
		Bundle args=new Bundle();
		// Next wraps to the first file after this index.
		args.putInt("total",allNames.size()-1);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().add(R.id.container,fragment).commit();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int row,long id)
			{
				position=row;
				fragment.setBoolListItemClicked(true);
				fragment.playAudio(row);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// There is no super call, so Back does nothing here beyond what the fragment's
		// onBackPressed does.
		fragment.onBackPressed();
	}
}
