package com.dallatia.rxcam.util;

/**
*@see 数据观察者接口
*/
public interface DataObserver {
	//更新界面
    public abstract void viewUpdate(int viewIndex, int eventID);
    
    //通知控件margins改变
    public abstract void ViewInfoUpdate(int viewIndex, int eventID ,int drag_y,int drag_x,int dragy_incre);

}
