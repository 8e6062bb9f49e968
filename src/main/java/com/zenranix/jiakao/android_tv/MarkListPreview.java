/*
 * Shows a grid of image items parsed from a description text passed in the Intent, using the first
 * line as the screen title. Picking an item opens MarkListDetail at that position with the same
 * lines and base path. When MarkListDetail returns an index, the grid selection moves to it.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.callalin.android.common.utils.DataUtils;

import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;

import java.util.ArrayList;

public class MarkListPreview extends Activity {

	private static final int REQUEST_CODE = 20140605;
	public static final String SELECTED_INDEX = "selectIndex";
	private String title;
	private ArrayList<String> descList;
	private String basePath;
	private ArrayList<MainListPanel.AdapterData> dataList;
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_list_preview);
		initData();
		initUI();
	}

	private void initData() {
		dataList = new ArrayList<MainListPanel.AdapterData>();

		basePath = getIntent().getStringExtra(MarkListDetail.INTENT_BASE_PATH);
		final String desc = getIntent().getStringExtra(
				MarkListDetail.INTENT_DESC);
		// The text is split into lines; the first line is taken out as the title while items are
		// parsed, then put back so MarkListDetail gets the full list and drops that line itself.
		descList = new ArrayList<String>(DataUtils.readContentByLine(desc));
		title = descList.remove(0);
		for (String d : descList) {// 各个条目
			MainListPanel.AdapterData adapterData = new MainListPanel.AdapterData();
			// Every item line needs at least one '=' since contents[1] is read; a.png=Sign yields
			// fileName basePath/a.png and title Sign.
			String[] contents = d.split("=");
			adapterData.data.put("fileName", basePath + "/" + contents[0]);
			adapterData.title = contents[1];
			dataList.add(adapterData);
		}
		descList.add(0, title);
	}

	private void initUI() {
		TextView titleView = (TextView) findViewById(R.id.top_title);
		// The title line is split on '=' too and its second part shown, so it also needs an '='.
		titleView.setText(title.split("=")[1]);

		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setAdapter(new MyAdapter());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MarkListPreview.this,
						MarkListDetail.class);

				// Sending descList as a list extra means MarkListDetail does not read desc.txt.
				intent.putExtra(MarkListDetail.INTENT_DESC, descList);
				// The grid position equals the panel index in MarkListDetail because both skip
				// only the first line.
				intent.putExtra(MarkListDetail.INTENT_INDEX, position);
				intent.putExtra(MarkListDetail.INTENT_BASE_PATH, basePath);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 marks a missing index and leaves the selection unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
			int selectIndex = data.getIntExtra(SELECTED_INDEX, -1);
			if (selectIndex != -1) {
				gridView.setSelection(selectIndex);
			}
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder caches the two child views on first inflate so recycled cells skip
			// findViewById.
			if (convertView == null) {
				convertView = View.inflate(MarkListPreview.this,
						R.layout.mark_list_preview_item, null);
				Holder holder = new Holder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.image_view);
				holder.title = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}

			Holder holder = (Holder) convertView.getTag();
			MainListPanel.AdapterData adapterData = dataList.get(position);
			// The image is loaded from the asset path stored under fileName on every bind.
			holder.image.setImageDrawable(MyApplication.getInstance()
					.getDrawableOfAssetPath((String) adapterData.data
							.get("fileName")));
			holder.title.setText(adapterData.title);
			return convertView;
		}

		private class Holder {
			ImageView image;
			TextView title;
		}
	}
}
