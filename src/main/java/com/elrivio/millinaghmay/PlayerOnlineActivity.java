/*
 * Loads the names and links from two resource arrays read side by side, so row i names the track
 * whose link is entry i of the links array. The list shows the names, and the fragment is told the
 * last index before it is added to the container. A tapped row sets the fragment's list-click flag
 * before asking it to play that index, and Back is passed to the fragment.
 */
package com.elrivio.millinaghmay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the tracks that ship with the app and hosts PlayerOnlineFragment, which streams them.
 */
public class PlayerOnlineActivity extends Activity
{
	int position=0;
	List<String> allNames,allLinks;
	ListView listview;
	PlayerOnlineFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		allNames=Arrays.asList(getResources().getStringArray(R.array.allNames));
		allLinks=Arrays.asList(getResources().getStringArray(R.array.allLinks));
		listview=(ListView)findViewById(R.id.listview);
		listview.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,allNames));
		fragment=new PlayerOnlineFragment();
		// Next wraps to the first track after this index.
		fragment.setTotalIndex(allNames.size()-1);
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
		// Without a super call, Back is handled only by the fragment.
		fragment.onBackPressed();
	}
}
