/*
 * Adapts an array or list of plain objects for a list view, and keeps a layout inflater from the
 * given context and the application singleton for subclasses to use.
 */
package com.renvolia.framework.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.renvolia.framework.controller.MainApplication;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<Object> {
	protected LayoutInflater inflater;
	protected MainApplication app;

	public ItemAdapter(Context context, int textViewResourceId,
			Object[] listItems) {
		super(context, textViewResourceId, listItems);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = MainApplication.getInstance();
	}

	public ItemAdapter(Context context, int textViewResourceId,
			List<Object> listItems) {
		super(context, textViewResourceId, listItems);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = MainApplication.getInstance();
	}

	/**
	 * Does nothing here; a subclass can override it to fill the row view for the item at the given
	 * position.
	 */
	public void setView(int position, View row) {

	}

}
