package com.galdenix.bbwoo.data;

/**
 * The model for Guide Page
 * 
 */
public class GuideView {
	
	//layoutId of guide page
	private int layoutId ;
	//left of the guideview in guide page
	private int guideViewLeft;
	//top of the guideview in guide page
	private int guideViewTop;
	//Width of the guideview
	private int guideViewWidth ;
	
	/**
	 * Values are stored exactly as given, with no checks. There are no setters, so an instance
	 * does not change after construction.
	 */
	public GuideView(int layoutId, int guideViewLeft,int guideViewTop,int guideViewWidth){
		this.layoutId = layoutId;
		this.guideViewLeft = guideViewLeft;
		this.guideViewTop = guideViewTop;
		this.guideViewWidth = guideViewWidth;
	}

	public int getLayoutId() {
		return layoutId;
	}
	
	public int getGuideViewLeft() {
		return guideViewLeft;
	}

	public int getGuideViewTop() {
		return guideViewTop;
	}

	public int getGuideViewWidth() {
		return guideViewWidth;
	}
}
