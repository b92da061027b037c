/*
 * Caps how many requests run at once. add puts a request into pending, and fillActive moves
 * pending requests to active until capacity is reached. When a request reports back through
 * remove, every other active request gets takeOver with it, so same-URL requests can finish from
 * one download. The freed slot is then refilled.
 */
package com.tormerio.iap.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestQueue
{
  private int capacity;
  private List activeRequests;
  private List pendingRequests;
  
  public RequestQueue(int capacity)
  {
    this.capacity = capacity;
    this.activeRequests = new ArrayList(capacity);
    this.pendingRequests = new ArrayList();
  }
  
  private void notifyOthers(BaseHttpRequest request)
  {
    if (this.activeRequests.contains(request)) {
      this.activeRequests.remove(request);
    }
    // The loop iterates over a copy because takeOver can finish a request, which calls remove and
    // changes activeRequests mid-loop.
    List requests = new ArrayList(this.capacity);
    requests.addAll(this.activeRequests);
    Iterator localIterator = requests.iterator();
    while (localIterator.hasNext())
    {
      BaseHttpRequest r = (BaseHttpRequest)localIterator.next();
      r.takeOver(request);
    }
    requests.clear();
    fillActive();
  }
  
  public void fillActive()
  {
    // With capacity 1 and two requests added, the first becomes active and the second waits until
    // the first is removed.
    while ((this.activeRequests.size() < this.capacity) && (this.pendingRequests.size() > 0))
    {
      BaseHttpRequest request = (BaseHttpRequest)this.pendingRequests.get(0);
      if (request.enqueue()) {
        this.activeRequests.add(request);
      }
      // The head of pending is dropped whether or not enqueue accepted it, so it is never retried.
      this.pendingRequests.remove(0);
    }
  }
  
  public void add(BaseHttpRequest request)
  {
    if (request != null)
    {
      this.pendingRequests.add(request);
      request.queue = this;
      fillActive();
    }
  }
  
  public List getActiveRequests()
  {
    // Returns the live list, not a copy.
    return this.activeRequests;
  }
  
  public void remove(BaseHttpRequest request)
  {
    if (this.pendingRequests.contains(request)) {
      this.pendingRequests.remove(request);
    }
    if (this.activeRequests.contains(request)) {
      notifyOthers(request);
    }
  }
}
