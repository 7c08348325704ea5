/*
 * Shows a panel's children as swipeable pages of a ViewPager. The adapter builds each page on
 * demand from the panel's child list and keys it by the child object. The page-change listener
 * tells the root which child is visible and refreshes the selected child. The constructor
 * announces page 0 itself after attaching the listener and adapter.
 */
package no.torsadex.gui.drawing;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import no.torsadex.Global;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiPanel;

public class PagerView extends ContainerView {


	public PagerView(GuiPanel pager) {
		guiBase=pager;
		viewPager =new ViewPager(Global.getContext()){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Each touch asks ancestors not to intercept, so swipes stay with the pager.
				this.requestDisallowInterceptTouchEvent(true);
				return super.onTouchEvent(event);
			}
		};

		viewPager.requestDisallowInterceptTouchEvent(true);
		GuiBasePageChangeListener pageChangeListener=new GuiBasePageChangeListener();
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(new GuiBaseAdapter());

		setViewGroup(viewPager);

		contentView=viewPager;

		// Called directly so the first page's visibility is reported and the page refreshed at
		// creation; with no children the loop does nothing.
		pageChangeListener.onPageSelected(0);
	}

	/**
	 * Left empty because pages come from childElementList through the adapter, not from added
	 * views.
	 */
	@Override
	public void addChild(GuiBase base) {
		//children are added to the pager by the adapter
	}

	@Override
	public void showView() {
		super.showView();
		viewPager.setCurrentItem(viewPager.getCurrentItem());
	}

	ViewPager viewPager;

	class GuiBaseAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their GuiBase and matched to a view through its content view.
			if (object instanceof GuiBase) {
				GuiBase base= (GuiBase) object;
				return base.guiBaseView!=null&&base.guiBaseView.getContentView()==view;
			}
			return false;
		}

		@Override
		public int getCount() {
			return guiBase.childElementList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GuiBase base=guiBase.childElementList.get(position);
			// The child is made visible and drawn before its content view is added to the pager.
			base.setRecursiveVisibility(true, false);
			base.drawView();
			GuiBaseView guiBaseView=base.guiBaseView;
			container.addView(guiBaseView.getContentView(), guiBaseView.createParams(base.x, base.y, base.w, base.h));

			return base;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof GuiBase) {
				GuiBase base=(GuiBase)object;
				if (base.guiBaseView!=null&&base.guiBaseView.getContentView()!=null) {
					container.removeView(base.guiBaseView.getContentView());
				}
			}
		}
	}

	class GuiBasePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			ArrayList<GuiBase> children = guiBase.childElementList;
			int size = children.size();
			for (int i = 0; i < size; i++) {
				GuiBase currentChild = children.get(i);
				// Every child is notified, with visibility true only for the selected position.
				currentChild.root.notifyPanelVisibilityChange(currentChild.id, i == position);
				if (i==position) {
					currentChild.sendRefresh();
				}
			}
		}
	}
}
