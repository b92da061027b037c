/*
 * Stores list items as one list per group and builds each row as a FrameLayout that caches one
 * ViewWrapper for each class getPanelClass returns, showing only the current one. The constructor
 * creates one default group so single-group use works before any header exists. The first
 * addHeaderView drops that group, and each header then adds one, so the group count matches
 * HeaderAdapterBase's header count. Mutators call notifyChanged, and the holders list lets recycle
 * and getPanelAt reach every row view built so far.
 */
package com.eltevia.view.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import com.eltevia.navigation.Panel;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

public abstract class GroupedAdapter extends HeaderAdapterBase{
	protected final Panel panel;
	private boolean initialized=false;
	/**
	 * Index is the group number; each element is that group's ArrayList of items.
	 */
	protected final ArrayList groups=new ArrayList();
	/**
	 * Gains an entry for every new row view and never loses one.
	 */
	private final ArrayList holders=new ArrayList();
	/**
	 * Copied into displayOptions only when a panel is created, so panels made before setLoader
	 * keep the old value.
	 */
	protected NetworkRequestQueue loader;

	public GroupedAdapter(Panel panel){
		this.panel=panel;
		groups.add(new ArrayList());
	}

	@Override
	protected int getItemCount(int group){
		return ((ArrayList)groups.get(group)).size();
	}

	@Override
	public View getItemView(int group, int child, boolean headerRequest, View convertView, ViewGroup parent){
		View count;
		ItemTag holder;
		if(convertView!=null){
			holder=(ItemTag)convertView.getTag();
			count=convertView;
		}else{
			holder=new ItemTag();
			holders.add(holder);
			count=new FrameLayout(panel.getContext());
			count.setTag(holder);
		}
		holder.group=group;
		holder.child=child;
		// A row keeps one panel per class, so a reused row whose type changes hides the old panel
		// rather than removing it.
		Class clazz=getPanelClass(group, child);
		ViewWrapper panel=(ViewWrapper)holder.panelsByClass.get(clazz);
		if(panel==null){
			try{
				// Needs a public constructor taking a Panel; otherwise it raises a debug assertion
				// and falls back to a plain ViewWrapper.
				panel=(ViewWrapper)clazz.getConstructor(new Class[]{Panel.class}).newInstance(new Object[]{this.panel});
			}catch(Exception e){
				CommonUtils.assertDebug("Can't create constructor "+clazz.toString()+"(Panel panel)");
				panel=new ViewWrapper(this.panel);
			}
			panel.displayOptions=loader;
			((ViewGroup)count).addView(panel.getView());
			holder.panelsByClass.put(clazz, panel);
		}
		panel.positionX=group;
		panel.positionY=child;
		// The previous panel is released even when the same panel is about to be rebound.
		if(holder.current!=null)
			holder.current.onRelease();
		if(holder.current!=panel){
			if(holder.current!=null)
				holder.current.getView().setVisibility(View.GONE);
			holder.current=panel;
			panel.getView().setVisibility(View.VISIBLE);
		}
		// getItem returns null for an out-of-range position, so the panel can receive null.
		panel.setTag(getItem(group, child));
		return count;
	}

	protected abstract Class getPanelClass(int group, int child);

	/**
	 * Releases every cached panel of every row, including hidden ones, not only the current panel.
	 */
	public void recycle(){
		for(Iterator iterator=holders.iterator(); iterator.hasNext();){
			ItemTag holder=(ItemTag)iterator.next();
			for(Iterator iterator1=holder.panelsByClass.entrySet().iterator(); iterator1.hasNext();){
				Map.Entry entry=(Map.Entry)iterator1.next();
				((ViewWrapper)entry.getValue()).release();
			}
		}

	}

	public void setItem(int group, int position, Object object){
		((ArrayList)groups.get(group)).set(position, object);
		notifyChanged();
	}

	public void addItem(int group, Object object){
		((ArrayList)groups.get(group)).add(object);
		notifyChanged();
	}

	public void addItems(int group, Collection collection){
		((ArrayList)groups.get(group)).addAll(collection);
		notifyChanged();
	}

	@Override
	public void addHeaderView(View header){
		// Only the first header replaces the default group; later headers append.
		if(!initialized){
			initialized=true;
			groups.clear();
		}
		groups.add(new ArrayList());
		super.addHeaderView(header);
	}

	public void setLoader(NetworkRequestQueue displayOptions){
		loader=displayOptions;
	}

	public int getGroupSize(int group){
		return ((ArrayList)groups.get(group)).size();
	}

	/**
	 * Linear scan that returns the first row whose last bind matches the position, or null.
	 */
	public ViewWrapper getPanelAt(int group, int child){
		for(Iterator iterator=holders.iterator(); iterator.hasNext();){
			ItemTag holder=(ItemTag)iterator.next();
			if(holder.group==group&&holder.child==child)
				return holder.current;
		}

		return null;
	}

	/**
	 * Looks only at groups that have a matching header.
	 */
	public boolean isEmpty2(){
		for(int i=0; i<getHeaderCount(); i++)
			if(!((ArrayList)groups.get(i)).isEmpty())
				return false;

		return true;
	}

	public Object getItem(int group, int child){
		if(group<0||group>=groups.size())
			return null;
		ArrayList list=(ArrayList)groups.get(group);
		if(child<0||child>=list.size())
			return null;
		else
			return list.get(child);
	}

	/**
	 * Empties every group but keeps the group count.
	 */
	public void clearAll(){
		for(int i=0; i<getHeaderCount(); i++)
			((ArrayList)groups.get(i)).clear();

		notifyChanged();
	}

	public boolean isGroupEmpty(int group){
		return ((ArrayList)groups.get(group)).isEmpty();
	}

	public void clearGroup(int group){
		((ArrayList)groups.get(group)).clear();
		notifyChanged();
	}

	/**
	 * Rebinds the data in place without notifyChanged; it does nothing if no row holds this
	 * position.
	 */
	public void refreshPanel(int group, int child){
		ViewWrapper panel=getPanelAt(group, child);
		if(panel!=null)
			panel.setTag(getItem(group, child));
	}
}
