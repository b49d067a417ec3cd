/*
 * Lays out a table of inflated views: column labels across the top, row labels down the left, and
 * a rows-by-columns block of value cells, separated by spacing from XML attributes or a 1 dp
 * default. Callers build the children with setRowLabels, setColumnLabels and setValues, each
 * inflating views from a layout resource and adding them to the frame, then change cell text
 * through setValue. onMeasure sizes cells from the row label heights and from the width left after
 * the widest row label, and onLayout places children by those measured sizes. The arrays filled by
 * the setters are the state both passes read.
 */
package com.obnebex.novods.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnebex.novods.R;

public class Grid extends FrameLayout {

   private final static String TAG = "Grid";

   /**
    * Gaps in pixels between neighbouring labels and cells; set by initialise and possibly
    * overridden by parse.
    */
   private int m_verticalSpacing;
   private int m_horizontalSpacing;

   private final static int VERTICAL_SPACING = 1;
   private final static int HORIZONTAL_SPACING = 1;

   /**
    * Set only by setValues; m_columns divides the free width into cells and m_rows sets how many
    * row gaps enter the measured height.
    */
   private int m_rows = 0;
   private int m_columns = 0;
   private View [] m_rowLabels = new View [0];
   private View [] m_columnLabels = new View [0];
   private View [][] m_values = new View [0][0];
   /**
    * Holds the TextView found by the value id inside each cell of m_values, so setValue writes
    * text without searching the cell again.
    */
   private TextView [][] m_valuesx = new TextView [0][0];

   public Grid (Context context) {
      super (context);
      initialise (context, null);
   }

   public Grid (Context context, AttributeSet attrs) {
      super (context, attrs);
      initialise (context, attrs);
   }

   public Grid (Context context, AttributeSet attrs, int defStyleAttr) {
      super (context, attrs, defStyleAttr);
      initialise (context, attrs);
   }

   private static int dpToPx (Context context,int dp) {
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      // Scales by horizontal dpi over the default density of 160, so on a 320 xdpi screen 1 dp
      // becomes round(1 * 2.0) = 2 px.
      int px = Math.round (dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
      return px;
   }

   /**
    * Each label inflates layout id without attaching it, then sets the TextView with id value to
    * the string resource from labels; views are added only after the array is built.
    */
   public void setRowLabels (int [] labels, LayoutInflater inflater, int id, int value) {
      m_rowLabels = new View [labels.length];
      for (int i = 0; i < labels.length; i++)
      {
         View view = inflater.inflate (id, this, false);
         TextView text = view.findViewById (value);
         text.setText (labels [i]);
         m_rowLabels [i] = view;
      }
      for (View label: m_rowLabels)
      {
         addView (label);
      }
   }

   /**
    * The order of labels is their left-to-right order in onLayout, each sitting above the column
    * at the same index.
    */
   public void setColumnLabels (int [] labels, LayoutInflater inflater, int id, int value) {
      m_columnLabels = new View [labels.length];
      for (int i = 0; i < labels.length; i++)
      {
         View view = inflater.inflate (id, this, false);
         TextView text = view.findViewById (value);
         text.setText (labels [i]);
         m_columnLabels [i] = view;
      }
      for (View label: m_columnLabels)
      {
         addView (label);
      }
   }

   /**
    * Cell text is left as inflated until setValue is called; children are added row by row after
    * every cell is inflated.
    */
   public void setValues (int rows, int columns, LayoutInflater inflater, int id, int value) {
      m_rows = rows;
      m_columns = columns;
      m_values = new View [rows][columns];
      m_valuesx = new TextView [rows][columns];
      for (int i = 0; i < rows; i++)
      {
         for (int j = 0; j < columns; j++)
         {
            View view = inflater.inflate (id, this, false);
            TextView text = view.findViewById (value);
            m_values [i][j] = view;
            m_valuesx [i][j] = text;
         }
      }
      for (int i = 0; i < rows; i++)
      {
         for (int j = 0; j < columns; j++)
         {
            addView (m_values [i][j]);
         }
      }
   }

   /**
    * row and column must lie within the sizes last passed to setValues, or the array access
    * throws.
    */
   public void setValue (int row, int column, String value)
   {
      m_valuesx [row][column].setText (value);
   }

   private void initialise (Context context, AttributeSet attrs) {

      m_verticalSpacing   = dpToPx (context, VERTICAL_SPACING);
      m_horizontalSpacing = dpToPx (context, HORIZONTAL_SPACING);

      if (attrs != null)
         parse (context, attrs);
   }

   private void parse (Context context, AttributeSet attrs) {
      TypedArray ta = context.obtainStyledAttributes (attrs, R.styleable.Grid);

      // Only attributes present in the XML are visited, so unset ones keep the 1 dp defaults from
      // initialise.
      int count = ta.getIndexCount ();
      for (int i = 0; i < count; i++) {
         int index = ta.getIndex (i);
         switch (index) {
            // horizontal spacing attribute
            case 0:
               m_horizontalSpacing = (int) ta.getDimension (index, m_horizontalSpacing);
               break;
            // vertical spacing attribute
            case 1:
               m_verticalSpacing = (int) ta.getDimension (index, m_verticalSpacing);
               break;
         }
      }
      // Returns the TypedArray to the framework, so ta must not be used after this.
      ta.recycle ();
   }

   @Override
   protected void onMeasure (int widthSpec, int heightSpec)
   {
      super.onMeasure (widthSpec, heightSpec);

      int width = getMeasuredWidth ();
      int heightMode = MeasureSpec.getMode (heightSpec);
      // With an exact height the height from the superclass is kept, but the children are still
      // measured below at the grid cell size.
      {
         int height;

         int columnLabelHeight = 0;
         // Column labels are first measured at natural size; the tallest plus one vertical gap
         // forms the header band.
         for (View label: m_columnLabels)
         {
            label.measure (MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED),
                           MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
            columnLabelHeight = Math.max (columnLabelHeight, label.getMeasuredHeight ());
         }
         columnLabelHeight += m_verticalSpacing;

         int rowLabelWidth = 0;
         int rowLabelHeight = 0;
         for (View label: m_rowLabels)
         {
            // Row labels are measured at natural size; the widest, margins included, reserves the
            // left column, and their heights are summed.
            label.measure (MeasureSpec.makeMeasureSpec (width, MeasureSpec.UNSPECIFIED),
                           MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams ();
            rowLabelWidth = Math.max (rowLabelWidth, label.getMeasuredWidth () + params.leftMargin + params.rightMargin);
            rowLabelHeight += label.getMeasuredHeight ();
         }

         // Each value row gets an equal share of the summed row label heights: labels of 30, 30
         // and 33 px give 93 / 3 = 31 px, with integer division dropping any remainder.
         final int valueHeight = m_values.length == 0 ? 0 : rowLabelHeight / m_values.length;
         // Width left after padding, row labels and the gaps between columns is split evenly:
         // width 400, no padding, labels 100, 3 columns and 2 px spacing give (400 - 100 - 4) / 3
         // = 98 px.
         final int valueWidth  = m_columns == 0      ? 0 :
                 (width - getPaddingLeft () - getPaddingRight () -
                          rowLabelWidth - (m_columns - 1) * m_horizontalSpacing) / m_columns;

         // Column labels are re-measured exactly at the cell width, keeping their natural height,
         // so each header is as wide as the cells below it.
         for (View label: m_columnLabels)
         {
            label.measure (MeasureSpec.makeMeasureSpec (valueWidth,         MeasureSpec.EXACTLY),
                           MeasureSpec.makeMeasureSpec (label.getMeasuredHeight (), MeasureSpec.EXACTLY));
         }
         for (int i = 0; i < m_values.length; i++)
         {
            View [] row = m_values [i];
            for (int j = 0; j < row.length; j++)
            {
               m_values [i][j].measure (MeasureSpec.makeMeasureSpec (valueWidth,  MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec (valueHeight, MeasureSpec.EXACTLY));
            }
         }

         // Header band, summed row label heights, vertical padding and the gaps between rows make
         // the content height.
         height = columnLabelHeight + rowLabelHeight
                                    + getPaddingTop () + getPaddingBottom ()
                                    + (m_rows - 1) * m_verticalSpacing;

         heightMode = MeasureSpec.getMode (heightSpec);
         // AT_MOST caps the height at the parent's limit, while UNSPECIFIED takes the computed
         // height as it is.
         if (heightMode == MeasureSpec.AT_MOST)
         {
            height = Math.min (height, MeasureSpec.getSize (heightSpec));
            setMeasuredDimension (width, height);
         }
         else if (heightMode != MeasureSpec.EXACTLY) setMeasuredDimension (width, height);
      }
   }

   @Override
   protected void onLayout (boolean changed, int left, int top, int right, int bottom) {

      // Recomputes the widest row label and tallest column label from the measured sizes, matching
      // what onMeasure reserved.
      int rowLabelsWidth = 0;
      for (View label: m_rowLabels)
      {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams ();
         rowLabelsWidth = Math.max (rowLabelsWidth, label.getMeasuredWidth () + params.leftMargin + params.rightMargin);
      }

      int columnLabelsHeight = 0;
      for (View label: m_columnLabels) {
         columnLabelsHeight = Math.max (columnLabelsHeight, label.getMeasuredHeight ());
      }

      int x;
      int y = getPaddingTop () + columnLabelsHeight + m_verticalSpacing;

      x = getPaddingLeft () + rowLabelsWidth;
      // Column labels sit at the top padding, starting right of the row label column and advancing
      // by each label's width plus the horizontal gap.
      for (View label: m_columnLabels) {
         label.layout (x, getPaddingTop (), x +  label.getMeasuredWidth (), getPaddingTop () + label.getMeasuredHeight ());
         x += label.getMeasuredWidth () + m_horizontalSpacing;
      }
      // Row labels stack by their own heights while value rows stack by cell height, so the two
      // line up only when all row labels share one height.
      for (View label: m_rowLabels) {
         label.layout (getPaddingLeft (), y, getPaddingLeft () + label.getMeasuredWidth (), y + label.getMeasuredHeight ());
         y += label.getMeasuredHeight () + m_verticalSpacing;
      }

      y = getPaddingTop () + columnLabelsHeight + m_verticalSpacing;
      // y restarts at the first row; each row then advances by its tallest cell plus the vertical
      // gap.
      for (int i = 0; i < m_values.length; i++)
      {
         final View [] row = m_values [i];
         x = getPaddingLeft () + rowLabelsWidth;

         int rowHeight = 0;
         for (int j = 0; j < row.length; j++)
         {
            View value = m_values [i][j];
            rowHeight = Math.max (rowHeight, value.getMeasuredHeight ());
            value.layout (x, y, x + value.getMeasuredWidth (), y + value.getMeasuredHeight ());
            x += value.getMeasuredWidth () + m_horizontalSpacing;
         }
         y += rowHeight + m_verticalSpacing;
      }
   }
}
