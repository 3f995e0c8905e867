/*
 * Puts the swipe-with-undo and drag-and-drop behaviors on a list, which must be a DynamicListView
 * because both methods cast to it.
 */
package com.elteza.muslim.others;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elteza.muslim.MainActivity;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;

public class ListViewUtils {

    public static void setTimeUndoLV(ListView lv,GenericAdapter ga, OnDismissCallback onDismissCallback){
		// The wrapper must know the list before it becomes its adapter, so setAbsListView comes
		// before setAdapter.
		TimedUndoAdapter swipeUndoAdapter = new TimedUndoAdapter(ga,MainActivity.instance, onDismissCallback);
		swipeUndoAdapter.setAbsListView(lv);
		lv.setAdapter(swipeUndoAdapter);
		((DynamicListView)lv).enableSimpleSwipeUndo();
    }
    
	public static void setDragDropLV(ListView lv) {
		((DynamicListView)lv).enableDragAndDrop();
        // A long press starts dragging that row, and returning true marks the long click as
        // handled.
        lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	if ( lv != null )
            		((DynamicListView)lv).startDragging(position);
                return true;
            }
        });
	}

}
