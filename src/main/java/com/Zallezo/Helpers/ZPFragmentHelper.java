package com.Zallezo.Helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.Zallezo.Fragments.ZPHeaderFragment;

/**
 * Some helpers to be used with fragments in the project.
 */
public class ZPFragmentHelper {

	/** 
	 * Use this function to open a new instance of header fragment.
	 * @param fragmentManager FragmentManager: From the hosted activity.
	 * @param anchorViewId int: This should be an empty FrameLayout container in your activity.
	 * @param primaryIconResourceId Integer: Primary button which falls at the left side of the fragment.Used for cancel options.
	 * @param secondaryIconResourceId Integer:	Secondary button which falls at the Right side of the fragment. User for doing actions like done , edit etc ...
	 * @param title String: title to be displayed on the header fragment.
	 */
	public static void addHeaderFragment(FragmentManager fragmentManager, int anchorViewId,Integer primaryIconResourceId, Integer secondaryIconResourceId,String title)
	{
		// add() puts a new header fragment into the container on every call; calling twice for the
		// same container leaves two fragments there rather than replacing the first.
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(primaryIconResourceId,secondaryIconResourceId, title);
		// commit() only schedules the transaction, so getFragment may not find this fragment until
		// the transaction has run.
		fragmentManager.beginTransaction().add(anchorViewId, headerFragment).commit();
	}
	
	/** 
	 * Use this function to open a new instance of a header fragment. 
	 * @param fragmentManager FragmentManager: From the container activity.
	 * @param anchorViewId int: This should be an empty FrameLayout container in your activity.
	 * @param primaryIconResourceId Integer: Primary button which falls at the left side of the fragment.Used for cancel options.
	 * @param secondaryIconResourceId Integer:	Secondary button which falls at the Right side of the fragment. User for doing actions like done , edit etc ...
	 */
	public static void addHeaderFragment(FragmentManager fragmentManager, int anchorViewId,
			Integer primaryIconResourceId, Integer secondaryIconResourceId) {
		// Same as the titled overload, but passes only the two icon resources.
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(primaryIconResourceId,secondaryIconResourceId);
		fragmentManager.beginTransaction().add(anchorViewId, headerFragment).commit();	
	}
	
	/** 
	 * Use this function to open a new instance of a header fragment with no icons. This will have a default cancel icon.
	 * @param fragmentManager FragmentManager: From the container activity.
	 * @param anchorViewId int: This should be an empty FrameLayout container in your activity.
	 */
	public static void addHeaderFragment(FragmentManager fragmentManager, int anchorViewId) {
		// Relies on newInstance() with no arguments to supply the default cancel icon.
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance();
		fragmentManager.beginTransaction().add(anchorViewId, headerFragment).commit();	
	}
	
	/**
	 * Use this function to open a new instance of a header fragment.
	 * @param fragmentManager FragmentManager: From the container activity.
	 * @param anchorViewId int: This should be an empty FrameLayout container in your activity.
	 * @param title String: title to be displayed on the header fragment.
	 */
	public static void addHeaderFragment(FragmentManager fragmentManager, int anchorViewId, String title) {
		ZPHeaderFragment headerFragment = ZPHeaderFragment.newInstance(title);
		fragmentManager.beginTransaction().add(anchorViewId, headerFragment).commit();	
	}
	
	/** 
	 * Use this function to get a header fragment in the container given by anchorViewId.
	 * @param fragmentManager FragmentManager: From the container activity.
	 * @param anchorViewId int: This should be an empty FrameLayout container in your activity.
	 */
	public static Fragment getFragment(FragmentManager fragmentManager, int anchorViewId){
		// Returns null when the container is empty; throws ClassCastException when it holds a
		// fragment that is not a ZPHeaderFragment.
		return (ZPHeaderFragment) fragmentManager.findFragmentById(anchorViewId);
	}

}
