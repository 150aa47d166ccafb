/*
 * Runs an endlessly repeating, horizontally paged carousel on top of Gallery. A fling, or a
 * self-reposting timer task, moves one item at a time by sending the view a left or right D-pad
 * key, so manual and automatic paging share the Gallery's own key handling. The
 * flippingTaskRunning flag is the shared switch: startFlipping sets it, and any touch,
 * stopFlipping or detaching clears it. In the layout editor, a sample adapter is installed so the
 * preview shows cards.
 */
package com.dralanor.valritra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.model.Spotlight.Item;

import java.util.HashMap;
import java.util.Map;

public class CarouselView extends Gallery
{
	private int delayMillis;
	private boolean flippingTaskRunning;
	private Context context;
	
	public CarouselView(Context context)
	{
		super(context);
		this.context = context;
		init();
	} 

	public CarouselView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CarouselView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		handleEditMode(getContext());
		setHorizontalFadingEdgeEnabled(false);
	}

	/**
	 * Compares only the x coordinates of the fling's start and end; for example, a start at 100
	 * and an end at 300 returns true, which onFling turns into a flip to the previous item.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2)
	{
		return e2.getX() > e1.getX();
	}

	/**
	 * Always returns true and ignores both velocities, so a fling moves by exactly one item
	 * instead of scrolling freely.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (isScrollingLeft(e1, e2))
		{
			flipLeft();
		}
		else
		{
			flipRight();
		}

		return true;
	}
	
	private void flipRight()
	{
		setSoundEffectsEnabled(false);
		onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}
	
	private void flipLeft()
	{
		onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	}
	
	public void startFlipping(int delayMillis)
	{
		this.delayMillis = delayMillis;
		flippingTaskRunning = true;
		// Only the first run is delayed here; after that the task reposts itself with the stored
		// delayMillis.
		postDelayed(new FlippingTask(), delayMillis);
	}
	
	public void stopFlipping()
	{
		// Only clears the flag; a task that is already posted still runs once, sees false, flips
		// nothing and does not repost.
		flippingTaskRunning = false;
	}

	private class FlippingTask implements Runnable
	{

		@Override
		public void run()
		{
			// Checking the flag before each flip lets stopFlipping, a touch or detaching end the
			// loop without keeping a handle to the posted task.
			if (flippingTaskRunning)
			{
				flipRight();
				postDelayed(this, delayMillis);
			}
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		flippingTaskRunning = false;
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch, even a tap, stops automatic flipping for good until startFlipping is called
		// again.
		flippingTaskRunning = false;
		return super.onTouchEvent(event);
	}
	
	private static class ViewHolder
	{
		TextView title;
		TextView subtitle;
		NetworkImageView image;
	}
	
	/**
	 * Builds a one-item Spotlight for the editor preview and repeats it across an effectively
	 * endless list.
	 */
	public static class PreviewerAdapter extends BaseAdapter
	{
		private final LayoutInflater	inflater;
		private Context context;
		protected Spotlight spotlight;

		protected PreviewerAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Item item = new Item("Title", "subtitle", 123, "http://example.com/image", new Spotlight.Banner(""));
			Map<String, Item> items = new HashMap<String, Item>();
			items.put("0", item);
			spotlight = new Spotlight(items);
		}

		@Override
		public int getCount()
		{
			// Integer.MAX_VALUE makes the list seem endless, so the carousel can keep flipping
			// right without reaching an end.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			// The modulo wraps any position onto the available items; with the single preview
			// item, every position shows it.
			Spotlight.Item item = spotlight.getItems().get(position % spotlight.getItems().size());

			View itemView = convertView;
			ViewHolder holder;

			if (itemView == null)
			{
				itemView = inflater.inflate(R.layout.spotlight_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) itemView.findViewById(R.id.title);
				holder.subtitle = (TextView) itemView.findViewById(R.id.subtitle);
				holder.image = (NetworkImageView) itemView.findViewById(R.id.image);
				itemView.setTag(holder);
			}

			holder = (ViewHolder) itemView.getTag();
			// The picture cycles through three drawables by position; for example, position 7
			// gives 7 % 3 = 1, which selects temp_ss_1.
			switch (position % 3)
			{
			case 0:
				holder.image.setImageResource(R.drawable.temp_ss_0);
				break;
			case 1:
				holder.image.setImageResource(R.drawable.temp_ss_1);
				break;
			case 2:
				holder.image.setImageResource(R.drawable.temp_ss_2);
				break;
			default:
				holder.image.setImageResource(R.drawable.temp_ss_0);
				break;
			}

			float x = context.getResources().getDimension(R.dimen.spotlight_x);
			float y = context.getResources().getDimension(R.dimen.spotlight_y);
			// The size comes from dimension resources on every bind, so recycled views also get
			// the carousel's fixed card size.
			itemView.setLayoutParams(new LayoutParams((int) x, (int) y));

			holder.title.setText(item.getTitle().toUpperCase());
			holder.subtitle.setText(item.getSubtitle().toUpperCase());
			return itemView;
		}
	}

	//
	// UI Builder preview mode
	//

	private void handleEditMode(Context context)
	{
		// Only in the editor preview is an adapter set here; at runtime the caller must supply
		// one.
		if (isInEditMode())
		{
			setAdapter(new PreviewerAdapter(context));
		}
	}
}
