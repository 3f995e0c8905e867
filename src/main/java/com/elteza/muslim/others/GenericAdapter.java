/*
 * Shows a List through callbacks: for each new row getView asks GenericListener for a layout id,
 * inflates it and lets the listener set it up, then on every call hands it the item to fill in.
 * Selection mode keeps chosen items, not positions, and tints their rows. swapItems and remove
 * change the list in place and refresh. The undo views serve the swipe-to-dismiss wrapper. content
 * and the listener must both be set before the list asks for rows.
 */
package com.elteza.muslim.others;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elteza.muslim.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenericAdapter extends ArrayAdapter implements Swappable , UndoAdapter{

	/**
	 * getView calls all three; onPreInflatingView returns the layout resource id and runs only
	 * when no recycled view is passed in.
	 */
	public interface GenericListener{
		public int onPreInflatingView(GenericAdapter ga,int position,ViewGroup parent);
		public void onPostInflatingView(GenericAdapter ga,int position,View v,ViewGroup parent);
		public void onPopulatingView(GenericAdapter ga,Object o,int position,View v,ViewGroup parent);
	}

	public interface SwapListener{
		public void onItemSwapped(int one ,int two);
	}
	
	private SwapListener swapListener;
	private List content;
	private Activity context;
	private GenericListener listener;
	
	/**
	 * Has three states. null, before setSelectionMode is first called, leaves row backgrounds
	 * untouched; false paints every row transparent; true tints selected rows with selectedbg.
	 */
	private Boolean selectionmode = null;
	private int selectedbg;
	/**
	 * Holds the item objects. It is created on the first toggle, so until then it is null and
	 * getSelection returns null.
	 */
	private List selected;
	
	private Object extra;
	private Object extra2;

	public GenericAdapter(Activity c){
		context = c;
	}
	
	public GenericAdapter(Activity c,List content){
		context = c;
		this.content = content;
	}

	public void setContent(List content){
		this.content = content;
	}

	public List getContent() {
		return content;
	}

	public void addToContent(Object o){
		content.add(o);
	}

	public void setSelectionColor(int color) {
		selectedbg = color;
	}

	public void setSelectionMode(boolean b){
		selectionmode = b;
		// Entering the mode starts from an empty selection. Leaving it keeps the chosen items.
		if ( b && selected != null ) selected.clear();
		this.notifyDataSetChanged();
	}

	public boolean getSelectionMode(){
		return selectionmode != null && selectionmode;
	}

	public int getSelectionCount(){
		return selected == null ? 0 : selected.size();
	}
	
	public List getSelection(){
		return selected;
	}
	
	/**
	 * Does nothing outside selection mode. indexOf uses equals, so equal items in the list share
	 * one selection entry.
	 */
	public void toggleSelection(Integer pos) {
		if ( getSelectionMode() ) {
			Object o = content.get(pos);
			if ( selected == null ) {
				selected = new ArrayList();
			}
			int p = selected.indexOf(o);
			if ( p != -1 ) {
				selected.remove(p);
			} else {
				selected.add(o);
			}
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount(){
		return content.size();
	}
	@Override
	public Object getItem(int position){
		return content.get( position );
	}
	@Override
	public long getItemId(int position){
		// Integer items use their own value as id and other items their identity, so ids follow
		// the item across swaps, as hasStableIds promises.
		Object o = content.get(position);
		if ( o instanceof Integer){
			return (Integer)o;
		}
		return System.identityHashCode(o);
	}

	@Override
	public Object remove(int position){
		Object o = null;
		// A bad position returns null and leaves the list and view unrefreshed.
		try{
			o = content.remove(position);
			this.notifyDataSetChanged();
		}catch(Exception e){}
		return o;
	}

	public void setGenericListener(GenericListener l){
		listener = l;
	}
	
	public void setSwapListener(SwapListener l){
		swapListener = l;
	}
	
	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public Object getExtra2() {
		return extra2;
	}

	public void setExtra2(Object extra2) {
		this.extra2 = extra2;
	}

	@Override
    public boolean hasStableIds(){
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		// Only a fresh row goes through the layout callbacks; a recycled view keeps the layout it
		// was built with.
		if ( v == null ){
			int res = listener.onPreInflatingView(this,position, parent);
			v = context.getLayoutInflater().inflate(res, parent,false );
			listener.onPostInflatingView(this,position,v,parent);
		}
		Object o = content.get(position);
		listener.onPopulatingView(this,o,position,v,parent);
		// Runs after onPopulatingView, so the selection color overrides any background the
		// listener set.
		if ( selectionmode != null ){
			if ( selectionmode && selected != null && selected.contains(o) ){
				v.setBackgroundColor(selectedbg);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return v;
	}

    @Override
    @NonNull
    public View getUndoView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.undo_row, parent, false);
        }
        return view;
    }

    @Override
    @NonNull
    public View getUndoClickView(@NonNull View view) {
        return view.findViewById(R.id.undo_row_undobutton);
    }

	@Override
	public void swapItems(int i, int j) {
		Collections.swap( content , i , j);
		this.notifyDataSetChanged();
		if ( swapListener != null ){
			swapListener.onItemSwapped( i , j );
		}
	}

}
