/*
 * Keeps a list of DataObserver callbacks and fans view events out to each of them in registration
 * order. Registering and unregistering lock the list so the check and the change happen as one
 * step. Notifying takes no lock.
 */
package com.dallatia.rxcam.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @see 数据观察者
 *
 */
public class DataObservable {
	
	// Notifications run over a snapshot, so observers may register or unregister meanwhile.
	List<DataObserver> observerList = new CopyOnWriteArrayList<DataObserver>();
	
	   /*******************************************注册监听器*****************************************************/          
    /** 注册一个数据观察者 */  
    public void registerObserver(DataObserver observer) {
    	
        // A null observer is ignored, and registering the same observer twice leaves one entry, so
        // it is notified once per event.
        if (observer != null) {  
            synchronized (observerList) {  
                if (!observerList.contains(observer)) {  
                    observerList.add(observer);  
                }  
            }  
        }
    }  
  
    /** 反注册一个数据观察者 */  
    public void unRegisterObserver(DataObserver observer) {
    	
        if (observer != null) {  
            synchronized (observerList) {
            	
                // The lookup uses equals; an observer that was never registered is silently
                // ignored.
                int i = observerList.indexOf(observer);  
                if (i != -1) {  
                	observerList.remove(i);  
                }  
            }  
        }  
    }
    
   /*******************************************通知事件*****************************************************/
  //联系界面的某个view
  public void notifyViewData(int viewIndex, int eventID) {
      for (DataObserver observer : observerList) {
    	  observer.viewUpdate(viewIndex,eventID);  
      }
  }
  
  //通知控件margins改变
  public void notifyViewInfo(int viewIndex, int eventID ,int drag_y,int drag_x,int dragy_incre){
	  // Passes the drag offsets through unchanged; what they mean is up to each observer.
	  for (DataObserver observer : observerList) {
    	  observer.ViewInfoUpdate(viewIndex,eventID,drag_y,drag_x,dragy_incre);  
      }
  }
}
