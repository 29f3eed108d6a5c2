// Stand-in for the MenuSheetView of the bottomsheet-commons library (not served): the menu view
// shown in a bottom sheet, one row per entry of a menu resource.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuSheetView extends FrameLayout {

    /** Layout of the entries. Only LIST is used: the entries are rows of a list. */
    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final ArrayAdapter<MenuItem> adapter;

    /**
     * menuType is ignored here, so GRID still gives list rows, whereas the library lays GRID
     * entries out in a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, final OnMenuItemClickListener listener, final boolean isDark) {
        super(context);
        ListView listView = new ListView(context);
        listView.setNestedScrollingEnabled(true);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final int textColor = isDark ? Color.WHITE : 0xDE000000;
        if (title != null) {
            TextView titleView = (TextView) inflate(context, android.R.layout.simple_list_item_1, null);
            titleView.setText(title);
            titleView.setTextColor(textColor);
            listView.addHeaderView(titleView, null, false);
        }

        adapter = new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getTitle());
                row.setTextColor(textColor);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onMenuItemClick((MenuItem) parent.getItemAtPosition(position));
            }
        });
    }

    /** Inflates menuRes and shows its visible entries, leaving out those whose id is in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();

        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (hiddenIds == null || !hiddenIds.contains(item.getItemId())))
                items.add(item);
        }
        adapter.clear();
        adapter.addAll(items);
    }
}
