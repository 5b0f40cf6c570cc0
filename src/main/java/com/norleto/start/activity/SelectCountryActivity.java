package com.norleto.start.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarex.util.PinYin;
import com.norleto.start.R;
import com.norleto.start.domain.CountryModel;
import com.norleto.start.domain.CountrySortToken;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Country list from R.array.country_labels ("Name-code" items), sorted by name and searchable by
 * name, spelling initials or code. The tapped country goes back as "country_code" (with "+") and
 * "country_name".
 */
public class SelectCountryActivity extends BaseActivity {
	private ListView mListView;
	private final List<CountryModel> allCountries = new ArrayList<CountryModel>();
	private final Map<CountryModel, CountrySortToken> sortTokens = new HashMap<CountryModel, CountrySortToken>();
	private List<CountryModel> shownCountries = allCountries;
	private CountryAdapter adapter;

	@Override
	protected int getContentViewID() {
		return R.layout.screens_list;
	}

	@Override
	protected void findViewById() {
		((TextView) findViewById(R.id.tv_list_title)).setText(R.string.select_country);
		mListView = (ListView) findViewById(R.id.lv_screen_list);
	}

	@Override
	protected void setUpView() {
		adapter = new CountryAdapter();
		mListView.addHeaderView(initSearchView(getSearchView(), new CountryFilter()), null, false);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CountryModel country = (CountryModel) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra("country_code", country.countryNumber);
				data.putExtra("country_name", country.countryName);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void loadAndShowData() {
		for (String label : getResources().getStringArray(R.array.country_labels)) {
			String[] nameAndCode = label.split("-");
			CountryModel country = new CountryModel(nameAndCode[0], "+" + nameAndCode[1],
					PinYin.getFirstChar(nameAndCode[0]));
			CountrySortToken token = new CountrySortToken();
			token.chName = country.countryName;
			try {
				token.wholeSpell = PinYin.getPinYin(country.countryName).toLowerCase();
				token.simpleSpell = PinYin.getPinYinSimpleHeader(country.countryName).toLowerCase();
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				token.wholeSpell = country.countryName.toLowerCase();
			}
			sortTokens.put(country, token);
			allCountries.add(country);
		}
		Collections.sort(allCountries, new Comparator<CountryModel>() {
			@Override
			public int compare(CountryModel a, CountryModel b) {
				int byKey = a.countrySortKey.compareTo(b.countrySortKey);
				return byKey != 0 ? byKey : sortTokens.get(a).wholeSpell.compareTo(sortTokens.get(b).wholeSpell);
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * A country matches when its name or spelling contains the query, or its spelling initials or
	 * its code ("+" and spaces aside) start with it.
	 */
	private boolean matches(CountryModel country, String query) {
		CountrySortToken token = sortTokens.get(country);
		return token.chName.toLowerCase().contains(query) || token.wholeSpell.contains(query)
				|| token.simpleSpell.startsWith(query)
				|| country.simpleCountryNumber.substring(1).startsWith(query.replace("+", "").replace(" ", ""));
	}

	private class CountryFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
			List<CountryModel> found = new ArrayList<CountryModel>();
			for (CountryModel country : allCountries) {
				if (query.length() == 0 || matches(country, query)) {
					found.add(country);
				}
			}
			FilterResults results = new FilterResults();
			results.values = found;
			results.count = found.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			shownCountries = (List<CountryModel>) results.values;
			adapter.notifyDataSetChanged();
		}
	}

	private class CountryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownCountries.size();
		}

		@Override
		public CountryModel getItem(int position) {
			return shownCountries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) (convertView != null ? convertView
					: View.inflate(SelectCountryActivity.this, R.layout.call_tel_item, null));
			CountryModel country = getItem(position);
			textView.setText(country.countryName + " (" + country.countryNumber + ")");
			return textView;
		}
	}

	@Override
	protected void onClickEvent(View v) {

	}

	public void back(View v) {
		finish();
	}
}
