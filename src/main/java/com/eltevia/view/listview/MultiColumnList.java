/*
 * Lays a group's items out in rows holding a fixed number of columns. Each row is a LinearLayout
 * of panels sized itemWidth by itemHeight inside a FrameLayout. getItemCount reports rows, so the
 * position getItemView receives is a row index, and item index = row × columns + column. Panels
 * are created once per row view and rebound on reuse. The rows list lets recycle and getPanelAt
 * reach every row view built.
 */
package com.eltevia.view.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

public abstract class MultiColumnList extends GroupedAdapter{
	protected final int columns, itemWidth, itemHeight, itemMargin, verticalPadding;
	private final ArrayList rows=new ArrayList();
	public MultiColumnList(Panel panel, int columns, int itemWidth, int itemHeight, int itemMargin, int verticalPadding){
		super(panel);
		this.columns=columns;
		this.itemWidth=itemWidth;
		this.itemHeight=itemHeight;
		this.itemMargin=itemMargin;
		this.verticalPadding=verticalPadding;
	}

	// Number of rows needed for the group's items, rounded up
	@Override
	protected int getItemCount(int group){
		int original=((ArrayList)groups.get(group)).size();
		// For example, 7 items in 3 columns gives 7%3=1, so 7/3+1=3 rows; columns must not be
		// zero.
		return original%columns==0 ? original/columns : original/columns+1;
	}

	/**
	 * Receives the row's current extra view. Returning it keeps it, returning another view swaps
	 * it, and returning null removes it.
	 */
	protected View getExtraView(int group, int child, View current){
		return null;
	}
	@Override
	public View getItemView(int group, int child, boolean headerRequest, View convertView, ViewGroup parent){
		View container;
		RowHolder holder;
		if(convertView==null){
			holder=new RowHolder();
			rows.add(holder);
			container=new FrameLayout(panel.getContext());
			holder.container=new LinearLayout(panel.getContext());
			holder.container.setBackgroundColor(0xffffffff);
			holder.items=new View[columns];
			for(int i=0; i<columns; i++){
				// Panel classes are fixed when the row is first built; reuse for other positions
				// keeps the same classes.
				Class clazz=getPanelClass(group, child*columns+i);
				ViewWrapper panel;
				try{
					panel=(ViewWrapper)clazz.getConstructor(new Class[]{Panel.class}).newInstance(new Object[]{this.panel});
				}catch(Exception e){
					CommonUtils.assertDebug("Can't create constructor "+clazz.toString()+"(Panel panel)");
					panel=new ViewWrapper(this.panel);
				}
				panel.displayOptions=loader;
				holder.items[i]=panel.getView();
				holder.items[i].setTag(panel);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(itemWidth, itemHeight);
				// Each cell's right margin plus the row's left padding of itemMargin gives equal
				// gaps on both sides.
				lp.setMargins(0, 0, itemMargin, 0);
				holder.container.addView(holder.items[i], lp);
			}
			((ViewGroup)container).addView(holder.container);
			container.setTag(holder);
		}else{
			container=convertView;
			holder=(RowHolder)container.getTag();
		}
		// Top padding only on the first row stops the vertical gap doubling between rows.
		holder.container.setPadding(itemMargin, child==0 ? verticalPadding : 0, 0, verticalPadding);
		for(int i=0; i<columns; i++){
			View view=holder.items[i];
			ViewWrapper tag=(ViewWrapper)view.getTag();
			tag.positionX=group;
			// For example, row 2, column 1 with 3 columns binds item 2×3+1=7.
			tag.positionY=child*columns+i;
			if(tag.positionY<((ArrayList)groups.get(group)).size()){
				view.setVisibility(LinearLayout.VISIBLE);
				if(tag!=null)
					tag.setTag(((ArrayList)groups.get(group)).get(tag.positionY));
			}else
				view.setVisibility(LinearLayout.INVISIBLE);
		}
		View extra=getExtraView(group, child, holder.extraView);
		if(extra!=holder.extraView){
			if(holder.extraView!=null)
				((ViewGroup)container).removeView(holder.extraView);
			holder.extraView=extra;
			if(holder.extraView!=null)
				((ViewGroup)container).addView(holder.extraView);
		}
		return container;
	}

	@Override
	public void recycle(){
		for(Iterator iterator=rows.iterator(); iterator.hasNext();){
			RowHolder holder=(RowHolder)iterator.next();
			for(int i=0; i<columns; i++){
				ViewWrapper tag=(ViewWrapper)holder.items[i].getTag();
				tag.release();
			}
		}

	}

	@Override
	public ViewWrapper getPanelAt(int group, int child){
		for(Iterator iterator=rows.iterator(); iterator.hasNext();){
			RowHolder holder=(RowHolder)iterator.next();
			for(int i=0; i<columns; i++){
				ViewWrapper tag=(ViewWrapper)holder.items[i].getTag();
				if(tag.positionX!=group)
					break;
				if(tag.positionY==child)
					return tag;
			}

		}

		return null;
	}

}
