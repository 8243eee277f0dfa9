package com.welredor.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of the left menu: one title per command; a tap on a row posts its command to the handler.
 */
public class LeftMenuAdapter extends ArrayAdapter<LeftMenuAdapter.MenuCommand> {
	private Handler mHandler;

	public LeftMenuAdapter(Context context, Handler handler, ArrayList<MenuCommand> commands) {
		// simple_list_item_1 shows each item's toString, which is the command's title.
		super(context, android.R.layout.simple_list_item_1, commands);
		mHandler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final MenuCommand command = getItem(position);
		// set on every bind, since a recycled row may have shown another command
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The command runs later on the handler's thread, not inside the click.
				mHandler.post(command.mCommand);
			}
		});
		return view;
	}

	/**
	 * A menu row: the title it shows and the action a tap posts.
	 */
	public static class MenuCommand {
		private String mTitle;
		private Runnable mCommand;

		public MenuCommand(String title, Runnable command) {
			mTitle = title;
			mCommand = command;
		}

		/**
		 * The row's text.
		 */
		@Override
		public String toString() {
			return mTitle;
		}
	}
}
