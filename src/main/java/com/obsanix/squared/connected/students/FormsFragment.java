/*
 * Lists the forms for one student and opens a tapped form's URL in a WebViewFragment. onResume
 * reads the admission number and fetches the forms JSON array from the database. displayForms then
 * turns each Name and URL object into a row of the shared forms_list. A tap passes that row's url
 * and name to LoadURL, which puts the web view into the tab container and keeps this screen on the
 * back stack.
 */
package com.obsanix.squared.connected.students;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.WebViewFragment;
import com.obsanix.squared.connected.adapters.FormsAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class FormsFragment extends Fragment {
	
	/**
	 * Static, so every instance shares one list; clearing it in onCreateView and onResume keeps
	 * refills from stacking duplicates.
	 */
	private static final ArrayList<HashMap<String, String>> forms_list = new ArrayList<>();
	private FormsAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forms_layout, container, false);
		
		
		final ListView form_list = view.findViewById(R.id.form_list);
		
		assert getActivity() != null;
		adapter = new FormsAdapter(getActivity(), forms_list);
		
		// Cleared before binding, so rows left over from an earlier instance are not shown.
		forms_list.clear();
		form_list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		form_list.setOnItemClickListener(new AdapterView.OnItemClickListener() { //Open the form in a web view on click on list item
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The item is cast to a row map as built in displayForms, with the keys "name" and
				// "url".
				@SuppressWarnings("unchecked") Map<String, String> map = (Map<String, String>) adapter.getItem(position);
				LoadURL(map.get("url"), map.get("name"));
			}
		});
		
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		return view;
	}
	
	private void LoadURL(String url, String title) {
		
		Fragment fragment = new WebViewFragment();
		
		assert getFragmentManager() != null;
		FragmentTransaction transaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
		// Store the Fragment in stack
		transaction.replace(R.id.tab2_baseFragment, fragment, "WebViewFragment");
		transaction.addToBackStack("WebViewSchool-tab4");
		
		Bundle bundle = new Bundle();
		bundle.putString("currentURL", url);
		bundle.putString("ContentType", "url");
		bundle.putString("URL_Name", title);
		bundle.putString("call_from", "forms");
		
		fragment.setArguments(bundle);
		
		transaction.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String adno = "";
		Bundle extras = getArguments();
		if (extras != null) {
			adno = extras.getString("adno", "");
		}
		
		
		// Clearing before fetching means a failed parse does not leave the previous rows behind.
		forms_list.clear();
		UpdateActionBar toolbar = new UpdateActionBar(getActivity());
		
		toolbar.hideMenu();
		toolbar.setTitle("Forms");
		
		DataBaseManager dataBase = DataBaseManager.getInstance(getActivity());
		
		final String forms;
		
		forms = dataBase.getForms(adno);
		
		try {
			// A parse error is only printed; any rows added before it stay in the list.
			displayForms(forms);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each element needs both "Name" and "URL", otherwise getString throws JSONException and the
	 * loop ends there. An empty array leaves the list empty.
	 */
	private void displayForms(String forms) throws JSONException {
		
		
		JSONArray jsonArray = new JSONArray(forms);
		for (int i = 0; i < jsonArray.length(); i++) {
			
			HashMap<String, String> map = new HashMap<>();
			map.put("name", jsonArray.getJSONObject(i).getString("Name"));
			map.put("url", jsonArray.getJSONObject(i).getString("URL"));
			forms_list.add(map);
		}
		adapter.notifyDataSetChanged();
	}
}
