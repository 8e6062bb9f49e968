/*
 * A remote-control practice menu: nine buttons each get this panel as their key listener. Enter or
 * Center on a button either starts the Practice activity straight away or opens a dialog list. The
 * dialog gets its rows from createListAdapter, which stores them in the shared dataList field, and
 * its click and back handling from createItemClickListener, whose listeners read that same field.
 * The traffic-sign and strengthen lists step between two levels. They do this by replacing
 * dataList, pushing it into the adapter, and tracking the level in listStep, basePath,
 * showHtmlList, desc and currentSelectIndex.
 */
package com.zenranix.jiakao.android_tv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.MarkListDetail;
import com.zenranix.jiakao.android_tv.MarkListPreview;
import com.zenranix.jiakao.android_tv.Practice;
import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.TVWebView;
import com.zenranix.jiakao.android_tv.adapter.CommonListAdapter;
import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.data.QiangHuaNodeData;
import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A horizontal container that holds the inflated practice page and routes key events from its
 * buttons through onKey.
 */
public class MainPracticePanel extends LinearLayout implements View.OnKeyListener {

	/**
	 * Codes that select which rows createListAdapter builds and which listener
	 * createItemClickListener returns. Both switch on them, so the values must stay distinct.
	 */
	public final static int LIST_TYPE_MY_ERROR = 1984;
	public final static int LIST_TYPE_TRAFFIC_MARK = 1985;
	public final static int LIST_TYPE_CHAPTER_LIST = 1986;
	public final static int LIST_TYPE_SECTION_LIST = 1987;
	public final static int LIST_TYPE_QIANGHUA = 1988;
	public final static int LIST_TYPE_SKILL = 1989;
	public final static int LIST_TYPE_TRAFFIC_LAW = 1990;

	/**
	 * Request codes for the two cases that start Practice with startActivityForResult: the error
	 * list and the undone strengthen set.
	 */
	public final static int REQUEST_PRACTICE_QIANG_HUA = 2002;
	public final static int REQUEST_PRACTICE_ERROR_LIST = 2003;

	/**
	 * Rows of the dialog that is open now. It is reassigned on every dialog open and every level
	 * change, and the item listeners index into it, so it must always match what the adapter
	 * shows.
	 */
	private List<MainListPanel.AdapterData> dataList;
	private int listStep = 1; // 1:大类列表; 2:更细目录列表;
	/**
	 * Asset folder whose desc.txt generateMarkData reads. It starts at the sign root and is reset
	 * to it when Back leaves level 2.
	 */
	private String basePath = "jiaotongbiaozhi";
	/**
	 * Lines of the last desc.txt read, header line included.
	 */
	private ArrayList<String> desc;
	/**
	 * True when the current folder's desc lists HTML pages. It swaps the title and fileName sides
	 * in generateMarkData and makes a click open MarkListDetail.
	 */
	private boolean showHtmlList;
	/**
	 * The level-1 row that was opened, restored as the selection when Back returns to level 1.
	 */
	private int currentSelectIndex;

	public MainPracticePanel(Context context) {
		super(context);
		initUI();
	}

	private void initUI() {
		View view = View.inflate(getContext(), R.layout.main_practice_page,
				null);
		// Full width, with the height fixed at 180dip.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.height = MiscUtils.getPxByDip(180);
		params.gravity = Gravity.CENTER;
		addView(view, params);

		// Every button gets this panel as its listener, so onKey tells them apart by view id.
		int[] ids = { R.id.exam, R.id.chapter_practice,
				R.id.sequence_practice, R.id.random_practice,
				R.id.strengthen_practice, R.id.error_list,
				R.id.guoguan_miji, R.id.traffic_mark, R.id.traffic_law };
		for (int id : ids) {
			findViewById(id).setOnKeyListener(this);
		}
	}

	/**
	 * Returning true consumes the event. Returning false, which happens for any unhandled key or
	 * id, leaves focus movement and other keys to the default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (v.getId()) {
		case R.id.exam:
			// DPAD_UP is consumed for both down and up events so focus cannot leave the panel on its
			// own. The listener fires only on ACTION_DOWN, so it runs once per press.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (onPracticePanelostFocusListener != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					onPracticePanelostFocusListener.onLostFocus();
				return true;
			}
			// Acting only on ACTION_DOWN keeps the key-up event from starting a second activity.
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent intent = new Intent(getContext(), Practice.class);
				intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_EXAM);
				getContext().startActivity(intent);
				return true;
			}
			break;
		case R.id.chapter_practice:
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (onPracticePanelostFocusListener != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					onPracticePanelostFocusListener.onLostFocus();
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_CHAPTER_LIST, "章节练习");
				return true;
			}
			break;
		case R.id.sequence_practice:
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (onPracticePanelostFocusListener != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					onPracticePanelostFocusListener.onLostFocus();
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// Sequence practice resumes from the index kept in Setting.
				Intent intent = new Intent(getContext(), Practice.class);
				intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_PRACTICE_SEQUENCE);
				intent.putExtra(Practice.INTENT_FROM_INDEX, Setting.getInstance()
						.getLastSequenceIndex());
				getContext().startActivity(intent);
				return true;
			}
			break;
		case R.id.random_practice:
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (onPracticePanelostFocusListener != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					onPracticePanelostFocusListener.onLostFocus();
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				Setting setting = Setting.getInstance();
				// Only a positive saved index counts as an unfinished random session. Zero or a
				// negative value starts fresh with -1 and shows no prompt.
				int index = setting.getLastRandomIndex();
				if (index > 0) {
					MyDialog dialog = new MyDialog(getContext(),
							"您上次在进行随机练习的时候中途退出，是否要回到上一次练习的题目?", "确定", "取消");
					// The prompt is 60% of the screen width and 50% of its height. On 1920x1080
					// that is 1152x540.
					DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();
					dialog.setDialogParams((int) (dm.widthPixels * 0.6),
							(int) (dm.heightPixels * 0.5));
					dialog.setListener(new MyDialog.DialogOnKeyListener() {

						@Override
						public void onKeyConfirm(Dialog dialog) {
							Intent intent = new Intent(getContext(),
									Practice.class);
							intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_PRACTICE_RANDOM);
							// Confirm reads the saved index again when pressed, then starts from
							// it. For example, a saved 12 resumes at question 12.
							intent.putExtra(Practice.INTENT_FROM_INDEX, Setting
									.getInstance().getLastRandomIndex());
							getContext().startActivity(intent);
							dialog.dismiss();
						}

						@Override
						public void onKeyCancel(Dialog dialog) {
							Intent intent = new Intent(getContext(),
									Practice.class);
							intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_PRACTICE_RANDOM);
							// Cancel passes -1, the same value as the no-saved-session branch.
							intent.putExtra(Practice.INTENT_FROM_INDEX, -1);
							getContext().startActivity(intent);
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					Intent intent = new Intent(getContext(), Practice.class);
					intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_PRACTICE_RANDOM);
					intent.putExtra(Practice.INTENT_FROM_INDEX, -1);
					getContext().startActivity(intent);
				}
				return true;
			}
			break;
		case R.id.strengthen_practice:
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (onPracticePanelostFocusListener != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					onPracticePanelostFocusListener.onLostFocus();
				return true;
			}
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_QIANGHUA, "强化练习");
				return true;
			}
			break;
		// This button and the ones after it do not handle DPAD_UP, so Up falls through to false
		// and normal focus movement.
		case R.id.error_list:
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_MY_ERROR, "错题库");
				return true;
			}
			break;
		case R.id.guoguan_miji:
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_SKILL, "必过秘籍");
				return true;
			}
			break;
		case R.id.traffic_mark:
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_TRAFFIC_MARK, "交通标志");
				return true;
			}
			break;
		case R.id.traffic_law:
			if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showChapterLiseDialog(LIST_TYPE_TRAFFIC_LAW, "交通法规");
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Builds one list dialog. The adapter is created first, which fills dataList and attaches the
	 * matching listener. The content view is then sized to 80% of the screen in each direction,
	 * for example 1024x576 on 1280x720.
	 */
	private void showChapterLiseDialog(int listType, String listTitle) {
		Dialog dialog = new Dialog(getContext(), R.style.dialog);
		View contentView = View.inflate(getContext(),
				R.layout.practice_list_panel, null);
		TextView title = (TextView) contentView.findViewById(R.id.list_title);
		title.setText(listTitle);
		ListView listView = (ListView) contentView
				.findViewById(R.id.main_list_view);
		// Lets focus reach views inside the rows instead of stopping at the row itself.
		listView.setItemsCanFocus(true);
		listView.setAdapter(createListAdapter(listView, listType, dialog));

		DisplayMetrics metrics = DataUtils.getCurrentDisplayMetrics();
		dialog.setContentView(contentView, new ViewGroup.LayoutParams(
				(int) (metrics.widthPixels * 0.8),
				(int) (metrics.heightPixels * 0.8)));
		dialog.show();
	}

	private CommonListAdapter createListAdapter(ListView listView,
			final int listType, final Dialog dialog) {
		switch (listType) {
		// Error list: one row per chapter that is in the current chapter list, showing that
		// chapter's error count. A total row with chapter 0 goes first. Example: chapters 1 and 3
		// with 5 and 2 errors give rows [all 7, ch1 5, ch3 2].
		case LIST_TYPE_MY_ERROR:
			dataList = new ArrayList<MainListPanel.AdapterData>();
			List<MainListPanel.AdapterData> chapterList = MyApplication.getInstance()
					.getChapterAdapterDataList();
			List<Integer> chapterIndexList = MyApplication.getInstance()
					.getCurrentChapterList();
			int allCount = 0;
			for (MainListPanel.AdapterData data : chapterList) {
				Integer chapter = (Integer) data.data.get("chapter");
				// Chapters outside the current list get no row and add nothing to the total.
				if (!chapterIndexList.contains(chapter))
					continue;
				int count = DBUtils.getChapterErrorCount(chapter);
				MainListPanel.AdapterData temp = new MainListPanel.AdapterData();
				temp.subTitle = count + "题";
				temp.title = data.title;
				temp.data.put("chapter", chapter);
				temp.data.put("count", count);
				dataList.add(temp);
				allCount += count;
			}
			MainListPanel.AdapterData temp = new MainListPanel.AdapterData();
			temp.subTitle = allCount + "题";
			temp.title = "所有错题";
			temp.data.put("chapter", 0);
			temp.data.put("count", allCount);
			// The total row is inserted only after the loop, because only then is allCount
			// complete.
			dataList.add(0, temp);
			break;
		case LIST_TYPE_TRAFFIC_MARK:
			dataList = generateMarkData();
			break;
		case LIST_TYPE_CHAPTER_LIST:
			dataList = MyApplication.getInstance().getChapterAdapterDataList();
			break;
		case LIST_TYPE_QIANGHUA:
			dataList = MyApplication.getInstance().getQiangHuaList();
			// Row 0 of the strengthen list becomes the undone-questions row from the database. The
			// strengthen click handler treats index 0 as that row.
			dataList.set(0, DBUtils.getUndoneAdapterData());
			break;
		case LIST_TYPE_SKILL:
			dataList = com.zenranix.jiakao.android_tv.utils.DataUtils.getSkillList();
			break;
		case LIST_TYPE_TRAFFIC_LAW:
			dataList = com.zenranix.jiakao.android_tv.utils.DataUtils.getLawList();
			break;
		}
		CommonListAdapter adapter = new CommonListAdapter(getContext(),
				listView, dataList);
		adapter.setListener(createItemClickListener(listView, listType, dialog));
		return adapter;
	}

	/**
	 * Reads basePath/desc.txt and skips its first line, so the file must hold at least that line.
	 * Each later line is "left=right". At a folder level the left side is the title and the right
	 * side is a subpath. At an HTML level the sides swap. A line without exactly one '=' still
	 * adds a row, but with no title and no fileName.
	 */
	private ArrayList<MainListPanel.AdapterData> generateMarkData() {
		// This local list shadows the field; the caller decides whether to store it in the field.
		ArrayList<MainListPanel.AdapterData> dataList = new ArrayList<MainListPanel.AdapterData>();
		// Kept in a field, header line included, because MarkListDetail receives the whole list
		// together with the clicked index and drops the header itself.
		desc = new ArrayList<String>(DataUtils.readContentByLine(null,
				basePath + "/desc.txt"));
		// A desc.txt that holds only the header line yields an empty list.
		for (String s : desc.subList(1, desc.size())) {
			MainListPanel.AdapterData data = new MainListPanel.AdapterData();
			String[] contents = s.split("=");
			if (contents.length == 2) {
				if (showHtmlList) {
					data.title = contents[1];
					data.data.put("fileName", basePath + "/" + contents[0]);
				} else {
					data.title = contents[0];
					data.data.put("fileName", basePath + "/" + contents[1]);
				}
			}
			dataList.add(data);
		}
		return dataList;
	}

	/**
	 * Each listener's onKeyBack returns true when it took the list back to level 1 and false
	 * otherwise. What false leads to is up to CommonListAdapter.
	 */
	private CommonListAdapter.OnItemClickListener createItemClickListener(
			final ListView listView, final int listType, final Dialog dialog) {
		CommonListAdapter.OnItemClickListener listener = null;
		switch (listType) {
		case LIST_TYPE_MY_ERROR:
			listener = new CommonListAdapter.OnItemClickListener() {

				@Override
				public boolean onKeyBack(int itemIndex) {
					return false;
				}

				@Override
				public void onItemClick(int itemIndex) {
					// Rows with a count of 0 show a toast instead of starting Practice. The total
					// row passes chapter 0.
					MainListPanel.AdapterData data = dataList.get(itemIndex);
					Integer count = (Integer) data.data.get("count");
					if (count > 0) {
						Intent intent = new Intent(getContext(),
								Practice.class);
						intent.putExtra(Practice.INTENT_CHAPTER,
								(Integer) data.data.get("chapter"));
						intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_MY_ERROR);
						((Activity) getContext()).startActivityForResult(intent,
								REQUEST_PRACTICE_ERROR_LIST);
						dialog.dismiss();
					} else
						post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getContext(), "当前错题为空！",
										Toast.LENGTH_SHORT).show();
							}
						});

				}
			};
			break;
		case LIST_TYPE_TRAFFIC_MARK:
			listener = new CommonListAdapter.OnItemClickListener() {

				@Override
				public boolean onKeyBack(int itemIndex) {
					boolean result = true;
					// Back from level 2 returns to the root sign folder in folder mode, rebuilds
					// the rows and reselects the row that was opened.
					if (listStep == 2) {
						basePath = "jiaotongbiaozhi";
						showHtmlList = false;
						dataList = generateMarkData();
						CommonListAdapter adapter = (CommonListAdapter) listView
								.getAdapter();
						adapter.changeDataList(dataList);
						adapter.notifyDataSetChanged();
						listStep = 1;
						listView.setSelection(currentSelectIndex);
					} else
						result = false;
					return result;
				}

				@Override
				public void onItemClick(int itemIndex) {

					// HTML level: MarkListDetail gets the folder, the clicked row index and the
					// whole desc, header included, so it must skip the header to line the index up
					// with a page.
					if (showHtmlList) {
						Intent intent = new Intent(getContext(),
								MarkListDetail.class);
						intent.putExtra(MarkListDetail.INTENT_BASE_PATH, basePath);
						intent.putExtra(MarkListDetail.INTENT_INDEX, itemIndex);
						intent.putExtra(MarkListDetail.INTENT_DESC, desc);
						getContext().startActivity(intent);
					} else {
						String fileName = (String) dataList.get(itemIndex).data
								.get("fileName");
						// Peeks at the child folder's desc.txt to choose the next step. The
						// ".html" check has to come before the "." check, since any HTML line also
						// contains a dot. Other dotted content opens MarkListPreview with the raw
						// desc text; content with no dot is a plain subfolder.
						String nextDesc = DataUtils
								.readAssetFileContent(fileName + "/desc.txt");
						if (nextDesc.contains(".html")) {
							basePath = fileName;
							showHtmlList = true;
							dataList = generateMarkData();
							CommonListAdapter adapter = (CommonListAdapter) listView
									.getAdapter();
							adapter.changeDataList(dataList);
							adapter.notifyDataSetChanged();
							listStep = 2;
							// Going deeper from level 2 keeps listStep at 2 and overwrites
							// currentSelectIndex, so Back always returns straight to the root
							// list.
							currentSelectIndex = itemIndex;
							listView.setSelection(0);
						} else if (nextDesc.contains(".")) {
							Intent intent = new Intent(getContext(),
									MarkListPreview.class);
							intent.putExtra(MarkListDetail.INTENT_BASE_PATH, fileName);
							intent.putExtra(MarkListDetail.INTENT_DESC, nextDesc);
							getContext().startActivity(intent);
						} else {
							// A plain subfolder keeps showHtmlList false, so its rows are read as
							// title=subpath.
							basePath = fileName;
							dataList = generateMarkData();
							CommonListAdapter adapter = (CommonListAdapter) listView
									.getAdapter();
							adapter.changeDataList(dataList);
							adapter.notifyDataSetChanged();
							listStep = 2;
							currentSelectIndex = itemIndex;
							listView.setSelection(0);
						}
					}
				}
			};
			break;
		case LIST_TYPE_CHAPTER_LIST:
			listener = new CommonListAdapter.OnItemClickListener() {

				@Override
				public boolean onKeyBack(int itemIndex) {
					return false;
				}

				@Override
				public void onItemClick(int itemIndex) {
					MainListPanel.AdapterData data = dataList.get(itemIndex);
					Intent intent = new Intent(getContext(), Practice.class);
					intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_PRACTICE_NORMAL);
					intent.putExtra(Practice.INTENT_CHAPTER,
							(Integer) data.data.get("chapter"));
					intent.putExtra(Practice.INTENT_SECTION, 0);
					getContext().startActivity(intent);
				}
			};
			break;
		case LIST_TYPE_QIANGHUA:
			listener = new CommonListAdapter.OnItemClickListener() {

				// Node list of the category opened at level 1. Level-2 clicks read tag ids from it
				// by row index.
				private ArrayList<QiangHuaNodeData> qiangHuaNodeList;

				@Override
				public boolean onKeyBack(int itemIndex) {
					boolean result = true;
					if (listType == LIST_TYPE_QIANGHUA && listStep == 2) {
						dataList = MyApplication.getInstance()
								.getQiangHuaList();
						dataList.set(0, DBUtils.getUndoneAdapterData());
						CommonListAdapter adapter = (CommonListAdapter) listView
								.getAdapter();
						adapter.changeDataList(dataList);
						adapter.notifyDataSetChanged();
						listStep = 1;
						listView.setSelection(currentSelectIndex);
					} else
						result = false;
					return result;
				}

				@Override
				public void onItemClick(int itemIndex) {
					MainListPanel.AdapterData data = dataList.get(itemIndex);
					if (listType == LIST_TYPE_QIANGHUA && listStep == 1) {
						// Row 0 is the undone set; an empty or missing id list does nothing. Each
						// id becomes a Question in order, and practice starts at index 0.
						if (itemIndex == 0) {
							@SuppressWarnings("unchecked")
							List<Integer> undoneList = (List<Integer>) data.data
									.get("ids");
							if (!MiscUtils.isEmpty(undoneList)) {
								List<Question> questionList = new LinkedList<Question>();
								for (Integer theId : undoneList) {
									questionList.add(new Question(theId));
								}
								QuestionDataList questionDataList = new QuestionDataList(
										questionList);
								Intent intent = new Intent(getContext(),
										Practice.class);
								intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_QIANG_HUA);
								intent.putExtra(Practice.INTENT_QIANGHUA_DATA_LIST,
										questionDataList);
								intent.putExtra(Practice.INTENT_FROM_INDEX, 0);
								((Activity) getContext()).startActivityForResult(
										intent, REQUEST_PRACTICE_QIANG_HUA);
								dialog.dismiss();
							}
						} else {
							// Any other row opens level 2 with that category's detail rows and
							// remembers the row for Back.
							qiangHuaNodeList = (ArrayList<QiangHuaNodeData>) data.data
									.get("data");
							dataList = DBUtils
									.getStrengthenQuestionsDetail(qiangHuaNodeList);
							CommonListAdapter adapter = (CommonListAdapter) listView
									.getAdapter();
							adapter.changeDataList(dataList);
							adapter.notifyDataSetChanged();
							listView.setSelection(0);
							currentSelectIndex = itemIndex;
							listStep = 2;
						}
					} else {// 强化分类列表
						// Level 2: the start index comes from the per-tag map in Setting,
						// defaulting to 0. For example, tag 7 stored as 4 starts at question 4.
						int lastIndex = 0;
						HashMap<Integer, Integer> lastQianghuaMap = Setting
								.getInstance().getLastQiangHua();
						// Relies on level-2 row i matching node i of qiangHuaNodeList.
						int tagId = qiangHuaNodeList.get(itemIndex).tagId;
						if (lastQianghuaMap.containsKey(tagId)) {
							lastIndex = lastQianghuaMap.get(tagId);
						}
						@SuppressWarnings("unchecked")
						List<Integer> idList = (List<Integer>) data.data
								.get("ids");
						List<Question> questionList = new LinkedList<Question>();
						for (Integer theId : idList) {
							questionList.add(new Question(theId));
						}
						QuestionDataList questionDataList = new QuestionDataList(
								questionList);
						Intent intent = new Intent(getContext(), Practice.class);
						intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_QIANG_HUA);
						intent.putExtra(Practice.INTENT_QIANGHUA_DATA_LIST,
								questionDataList);
						intent.putExtra(Practice.INTENT_FROM_INDEX, lastIndex);
						intent.putExtra(Practice.INTENT_TAG_ID, tagId);
						getContext().startActivity(intent);
					}
				}
			};
			break;
		case LIST_TYPE_SKILL:
			listener = new CommonListAdapter.OnItemClickListener() {

				@Override
				public boolean onKeyBack(int itemIndex) {
					return false;
				}

				@Override
				public void onItemClick(int itemIndex) {
					// Opens the row's asset page in TVWebView, with the URL built from its "path"
					// entry under the asset root.
					Intent intent = new Intent(getContext(), TVWebView.class);
					intent.putExtra(TVWebView.INTENT_TITLE,
							dataList.get(itemIndex).title);
					intent.putExtra(TVWebView.INTENT_URL, "file:///android_asset/"
							+ dataList.get(itemIndex).data.get("path"));
					getContext().startActivity(intent);
				}
			};
			break;
		case LIST_TYPE_TRAFFIC_LAW:
			listener = new CommonListAdapter.OnItemClickListener() {

				@Override
				public boolean onKeyBack(int itemIndex) {
					return false;
				}

				@Override
				public void onItemClick(int itemIndex) {
					Intent intent = new Intent(getContext(), TVWebView.class);
					intent.putExtra(TVWebView.INTENT_TITLE,
							dataList.get(itemIndex).title);
					intent.putExtra(TVWebView.INTENT_URL, "file:///android_asset/"
							+ dataList.get(itemIndex).data.get("path"));
					getContext().startActivity(intent);
				}
			};
			break;
		}
		return listener;
	}

	/**
	 * Reopen the error and strengthen lists from outside the key handler. The error list title
	 * here differs from the one its button uses.
	 */
	public void showErrorList() {
		showChapterLiseDialog(LIST_TYPE_MY_ERROR, "错题集");
	}

	public void showQianghuaList() {
		showChapterLiseDialog(LIST_TYPE_QIANGHUA, "强化练习");
	}

	/**
	 * Called on a DPAD_UP press from any of the first five buttons.
	 */
	public interface OnPracticePanelostFocusListener {
		public void onLostFocus();
	}

	public void setOnPracticePanelostFocusListener(
			OnPracticePanelostFocusListener onPracticePanelostFocusListener) {
		this.onPracticePanelostFocusListener = onPracticePanelostFocusListener;
	}

	/**
	 * Null until set; onKey checks for null before calling it.
	 */
	private OnPracticePanelostFocusListener onPracticePanelostFocusListener;
}
