/*
 * Holds the fixed data for one navigation drawer entry: a title, a resource ID, a category ID, a
 * layout resource and a count. Only the constructors set these values, and the count stays 0 when
 * the four-argument constructor is used.
 */
package cz.lanrito.octopus.modules;

public class NavigationDrawerMenuItem {
	
	private String mTitle;
	private int mResourceId;
	private int mCategoryId;
	private int mLayoutResource;
	
	private int mCount = 0;
	
	public NavigationDrawerMenuItem(String title, int resource, int categoryID, int layoutResource) {
		mTitle = title;
		mResourceId = resource;
		mCategoryId = categoryID;
		mLayoutResource = layoutResource;
	}
	
	public NavigationDrawerMenuItem(String title, int resource, int categoryID, int layoutResource, int count) {
		mTitle = title;
		mResourceId = resource;
		mCategoryId = categoryID;
		mLayoutResource = layoutResource;
		mCount = count;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public int getResourceId() {
		return mResourceId;
	}
	
	public int getCategoryId() {
		return mCategoryId;
	}
	
	public int getLayoutResource() {
		return mLayoutResource;
	}
	
	public int getCount() {
		return mCount;
	}
}
