/*
 * Last-in, first-out stack backed by an ArrayList; pop removes the last element and throws if the
 * stack is empty.
 */
package app.util.collect;

import java.util.ArrayList;

public class ArrayStack
{  
	private ArrayList items;
	public ArrayStack(int capacity)
	{
		items=new ArrayList(capacity);
	}
	public Object pop()
	{
		return items.remove(items.size()-1);
	}

	public void push(Object item)
	{
		items.add(item);
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}
}
