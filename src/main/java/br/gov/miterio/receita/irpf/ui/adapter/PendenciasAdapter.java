/*
 * Shows pending items as an expandable list in which each group title opens a single child holding
 * that group's HTML text. Both constructors copy parallel group and value sequences into two
 * TreeMaps keyed by index, so group i pairs with value i. getGroupView bolds the title of an
 * expanded group. getChildView renders the value as HTML, with a custom handler for ul, ol and li
 * tags, and makes its links clickable.
 */
package br.gov.miterio.receita.irpf.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.gov.miterio.receita.irpf.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.XMLReader;

/**
 * Classe que estende BaseExpandableListAdapter para obter um listview expansivel
 */
public class PendenciasAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Public maps keyed by index. The same key in both maps links a group title to its text, and
	 * the TreeMap keeps the keys in ascending order.
	 */
	public Map<Integer, String> listGroups = new TreeMap<Integer, String>();
	public Map<Integer, String> listValues = new TreeMap<Integer, String>();

	public PendenciasAdapter (Context context, List<String> listGroups, List<String> listValues) {

		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The loop runs over the length of listGroups and reads listValues at the same indices, so
		// the value list needs at least as many entries as the group list.
		for (int i = 0; i < listGroups.size(); i++) {
			this.listGroups.put(i, listGroups.get(i));
			this.listValues.put(i, listValues.get(i));
		}
	}

	public PendenciasAdapter (Context context, String[] listGroups, String[] listValues) {
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < listGroups.length; i++) {
			this.listGroups.put(i, listGroups[i]);
			this.listValues.put(i, listValues[i]);
		}
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		// Each group has exactly one child (see getChildrenCount), so childPosition is not
		// consulted and the group's value is returned.
		return listValues.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.listview_extrato_pendencias_item, null);

			holder = new ViewHolder();
			holder.layout  = (RelativeLayout) view.findViewById(R.id.layout_child);
			holder.textview = (TextView) view.findViewById(R.id.textview_pendencias);

			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;

			view.setTag(holder);
		}

		String itemPendencia = getChild(groupPosition, childPosition);
		holder = (ViewHolder) view.getTag();

		holder.textview.setText(Html.fromHtml(itemPendencia.trim(), null, new Html.TagHandler() {

			// State kept across calls within one parse. parent holds the most recent list tag
			// seen, and index numbers ordered items from 1. first alternates because handleTag is
			// called for both the opening and the closing tag, while the opening argument is
			// ignored.
			boolean first = true;
			String parent = null;
			int index = 1;

			@Override
			public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				if (tag.equals("ul")) {
					parent = "ul";
				} else if (tag.equals("ol")) {
					parent = "ol";
				}

				// For an ol with three li, the opening tags append "\t1. ", "\n\t2. " and "\n\t3.
				// ", and the closing tags append nothing. Inside a ul, each opening li appends a
				// newline, a tab and a bullet.
				if (tag.equals("li")) {
					if (parent.equals("ul")) {
						if (first) {
							output.append("\n\t\u2022");
							first = false;
						} else {
							first = true;
						}
					} else {
						if (first) {
							if (index == 1) {
								output.append("\t" + index++ + ". ");
							} else {
								output.append("\n\t" + index++ + ". ");
							}
							first = false;
						} else {
							first = true;
						}
					}
				}
			}
		}));

		// Torna links do texto clicaveis
		holder.textview.setMovementMethod(LinkMovementMethod.getInstance());

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public String getGroup(int groupPosition) {
		return listGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return listGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.listview_extrato_pendencias_group, null);
		}

		CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.textView1);
		textView.setText(getGroup(groupPosition).trim());

		// The typeface is set in both branches, so a recycled group view does not keep the bold
		// style of a previously expanded group.
		if (isExpanded) {
			textView.setTypeface(null, Typeface.BOLD);
		} else {
			textView.setTypeface(null, Typeface.NORMAL);
		}

		return view;
	}

	/**
	 * The ids are the positions themselves, so they stay tied to the same items only while the
	 * maps are left unchanged.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	static class ViewHolder {
		int childPosition;
		int groupPosition;

		RelativeLayout layout;
		TextView textview;
	}
}
