/*
 * Walks a view tree in pre-order, depth first, using an explicit stack. Each call to iterator
 * starts a fresh walk from the given root. The TextView variant filters that walk by type, and a
 * null root yields nothing.
 */
package com.dralanor.valritra.technical.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

public class ViewIterables {

	public static Iterable<View> getViewIterable(final View view) {
		return new Iterable<View>() {
			@Override
			public Iterator<View> iterator() {
				return new DepthFirstViewIterator(view);
			}
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Iterable<TextView> getTextViewIterable(final View view) {
		return Iterables.filter(getViewIterable(view), TextView.class);
	}

	private static class DepthFirstViewIterator implements Iterator<View> {

		/**
		 * Holds the views still to be visited. Children are read only when their parent is
		 * returned, so changes to the hierarchy during a walk affect what comes next.
		 */
		private Stack<View> fringe = new Stack<View>();
		private final View view;

		public DepthFirstViewIterator(View view) {
			this.view = view;
			if (view != null) {
				fringe.push(view);
			}
		}

		@Override
		public boolean hasNext() {
			return !fringe.empty();
		}

		@Override
		public View next() {
			if (!hasNext()) {
				throw new NoSuchElementException(
						"No more elements in the viewgroup");
			}
			View node = fringe.pop();
			if (node instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) node;
				// Children are pushed in reverse so they pop in index order. For children A, B and
				// C, the pushes are C, B, A; A pops first, and A's whole subtree is finished
				// before B.
				for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
					fringe.push(viewGroup.getChildAt(i));
				}
			}
			return node;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
