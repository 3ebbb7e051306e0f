/*
 * A PagerAdapter whose page objects are view holders. Removed pages are queued and reused by
 * instantiateItem before the subclass is asked to create a new holder. Subclasses supply holder
 * creation, binding and, as with any PagerAdapter, the page count.
 */
package com.alvafen.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A {@link androidx.viewpager.widget.PagerAdapter} that has recycling capabilities, simulating a
 * {@link androidx.recyclerview.widget.RecyclerView.Adapter}
 * but with a ViewPager.
 */
public abstract class RecycledPagerAdapter<VH extends PagerViewHolder> extends PagerAdapter {

   /**
    * FIFO queue of detached holders, reused in the order they were destroyed; it holds every
    * destroyed holder not yet reused.
    */
   Queue<VH> destroyedItems = new LinkedList<>();

   @Override
   public final void destroyItem(ViewGroup container, int position, Object object) {
      // object is always a holder, because instantiateItem returns one.
      VH viewHolder = (VH) object;
      container.removeView(viewHolder.itemView);
      destroyedItems.add(viewHolder);
   }


   @Override
   public final Object instantiateItem(ViewGroup container, int position) {
      // poll returns null when nothing is queued, which leads to the create branch.
      VH viewHolder = destroyedItems.poll();
      if (viewHolder != null) {
         // A reused holder is attached first and then re-bound to the new position; a new one is
         // bound before it is attached. Either way it ends up bound and in the container.
         container.addView(viewHolder.itemView);
         onBindViewHolder(viewHolder, position);
      } else {
         viewHolder = onCreateViewHolder(container);
         onBindViewHolder(viewHolder, position);
         container.addView(viewHolder.itemView);
      }
      return viewHolder;
   }

   @Override
   public final boolean isViewFromObject(View view, Object object) {
      VH viewHolder = (VH) object;
      // Identity check, since the page object is the holder, not its view.
      return viewHolder.itemView == view;
   }

   // VIEW HOLDER

   public abstract VH onCreateViewHolder(ViewGroup parent);

   public abstract void onBindViewHolder(VH vh, int position);
}
