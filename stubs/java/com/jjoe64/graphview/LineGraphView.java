/*
 * Adds nothing: GraphView draws the lines here, while in the library this subclass draws them.
 */
package com.jjoe64.graphview;

import android.content.Context;

// Stand-in for the GraphView library's line chart (com.jjoe64.graphview.LineGraphView): a GraphView with its title.
public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}
}
