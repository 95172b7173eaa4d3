package androidx.recyclerview;

public final class R {
	private R() { }

	/** Attributes that can be used with a RecyclerView. */
	public static final class attr {
		private attr() { }

		/** Whether fast scrolling is enabled. */
		public static final int fastScrollEnabled = 0x7f0301df;

		/** Drawable that can be used as a horizontal thumb in RecyclerView. */
		public static final int fastScrollHorizontalThumbDrawable = 0x7f0301e0;

		/** Drawable that can be used as a horizontal track in RecyclerView. */
		public static final int fastScrollHorizontalTrackDrawable = 0x7f0301e1;

		/** Drawable that can be used as a vertical thumb in RecyclerView. */
		public static final int fastScrollVerticalThumbDrawable = 0x7f0301e2;

		/** Drawable that can be used as a vertical track in RecyclerView. */
		public static final int fastScrollVerticalTrackDrawable = 0x7f0301e3;

		/** The class name of the layout manager responsible for managing RecyclerView. */
		public static final int layoutManager = 0x7f030287;

		/** When set to true, layouts from end to start. */
		public static final int reverseLayout = 0x7f0303b6;

		/** The number of spans in staggered or grid layout managers. */
		public static final int spanCount = 0x7f0303f0;

		/** When set to true, layout manager processes layout from end to start (instead of start to end). */
		public static final int stackFromEnd = 0x7f0303fb;

		/** The default style for RecyclerView. */
		public static final int recyclerViewStyle = 0x7f0303b0;
	}

	/** Dimensions for the fast scroller and the item touch helper. */
	public static final class dimen {
		private dimen() { }

		/** Default thickness of the drawable used as a vertical scrollbar */
		public static final int fastscroll_default_thickness = 0x7f06009e;

		/** Margin of the drawable used as a vertical scrollbar */
		public static final int fastscroll_margin = 0x7f06009f;

		/** Minimum area reserved to place the drawable used as a vertical scrollbar */
		public static final int fastscroll_minimum_range = 0x7f0600a0;

		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600a8;

		public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600a9;

		public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600aa;
	}

	public static final class id {
		private id() { }

		/** Holds the previous elevation during item touch helper animations. */
		public static final int item_touch_helper_previous_elevation = 0x7f080247;
	}

	/** Attributes that can be used with a RecyclerView. */
	public static final class styleable {
		private styleable() { }

		public static final int[] RecyclerView = { 0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301df, 0x7f0301e0, 0x7f0301e1, 0x7f0301e2, 0x7f0301e3, 0x7f030287, 0x7f0303b6, 0x7f0303f0, 0x7f0303fb };

		/** @see android.R.attr#clipToPadding */
		public static final int RecyclerView_android_clipToPadding = 1;

		/** @see android.R.attr#descendantFocusability */
		public static final int RecyclerView_android_descendantFocusability = 2;

		/** @see android.R.attr#orientation */
		public static final int RecyclerView_android_orientation = 0;

		/** @see attr#fastScrollEnabled */
		public static final int RecyclerView_fastScrollEnabled = 3;

		/** @see attr#fastScrollHorizontalThumbDrawable */
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

		/** @see attr#fastScrollHorizontalTrackDrawable */
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

		/** @see attr#fastScrollVerticalThumbDrawable */
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

		/** @see attr#fastScrollVerticalTrackDrawable */
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

		/** @see attr#layoutManager */
		public static final int RecyclerView_layoutManager = 8;

		/** @see attr#reverseLayout */
		public static final int RecyclerView_reverseLayout = 9;

		/** @see attr#spanCount */
		public static final int RecyclerView_spanCount = 10;

		/** @see attr#stackFromEnd */
		public static final int RecyclerView_stackFromEnd = 11;
	}
}
