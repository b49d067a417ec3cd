package com.obnebex.novods.textui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This is a scrollText component, has the function of scroll horizontally for
 * the setted text what you meet the feeling to scroll horizontally..
 * 
 */
public class HScrollTextView extends LinearLayout{
    /** virtual width for the internal txtScroller**/
    private static final int    TEXTVIEW_VIRTUAL_WIDTH    = Integer.MAX_VALUE;
    
    /** context var**/
    private Context m_context=null;
    
    /** the internal horizontal scroller **/
    private TextView m_textField=null;
    
    /** ScrollView **/
    private ScrollView m_scrollView=null;
    
    /** Paint of internal textview**/
    private Paint m_paint = null;
    
    /** Animation for the scrolling**/
    private Animation m_moveText=null;
    
    /** Width of marquee view**/
    private float m_widthOfMarqueeView=0;
    
    /** the Interval between header view and tail **/
    private String m_interval = "        ";
    
    /** one Item string compose of Text and interval **/
    private String m_stringOfItem="";
    
    /** Text string for the textview **/
    private String m_stringOfTextView="";
    
    /**Text string for the original text**/
    private String m_stringOfOrigin="NovoDS";
    
    /**Width of the item**/
    private float m_widthOfItem=0;
    
    /** Width of the string**/
    private float m_widthOfString=0;
    
    /** Start X position for the animation**/
    private float m_startXOfAnimation=0;
    
    
    /** End X position for the animation**/
    private float m_endXOfAnimation=0;
    
    /**
     * Posted from onLayout to rebuild the marquee once the view's width is known.
     */
    private Runnable m_startRunnable=null;
    
    private Runnable m_animationStartRunnable=null;
    
    private int m_bgColor;
    private int m_textColor;
    
    /**The speed of scrolling*/
    private int m_speed = 10;
	
	/** interpolator for the animation**/
	private Interpolator m_interpolator = new LinearInterpolator();
	
    /************************
     * Class Initialization *
     ***********************/
	public HScrollTextView(Context context) {
		super(context);
        init(context);
	}
	
    public HScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	init(context);
    }

    public HScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	init(context);
    }

    private void init(Context context) {
    	
        m_context=context;
        
        /*** disable Animation Cache*/
        this.setAnimationCacheEnabled(false);
        this.setDrawingCacheEnabled(false);
        
        m_startRunnable=new Runnable(){

			@Override
			public void run() {
				setText(m_stringOfOrigin);				
			}
        	
        };
    }

    /** create TxtScroller and add it into the HScrollTextView**/
   public void initViews(){
	   this.removeAllViews();
	    
	   m_scrollView=new ScrollView(m_context);
	   // Colors are read here, so setBgColor and setTextColor only take effect on the next
	   // setText.
	   m_scrollView.setBackgroundColor(m_bgColor);
	   
	   m_textField = new TextView(m_context);
	   
	   m_paint = m_textField.getPaint();
	   m_textField.setSingleLine(true);
	   m_textField.setBackgroundColor(m_bgColor);
	   m_textField.setTextColor(m_textColor);
	   
	   LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				   LinearLayout.LayoutParams.MATCH_PARENT,
				   LinearLayout.LayoutParams.MATCH_PARENT);
	   layoutParams.gravity=Gravity.CENTER;

	   // The text gets a huge virtual width so the single line is never clipped to the scroll
	   // view's width.
	   LinearLayout.LayoutParams tv_parm = new LinearLayout.LayoutParams(
			   TEXTVIEW_VIRTUAL_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT);
	   tv_parm.gravity = Gravity.CENTER;
	   
	   m_scrollView.addView(m_textField,tv_parm);
	   this.addView(m_scrollView, layoutParams);
   
   }

    public void setBgColor(int bgColor)
    {
        m_bgColor = bgColor;
    }
    
    public void setTextColor(int textColor)
    {
    	m_textColor = textColor;
    }
    
    /**
     * This method is calledby the system, We handle the layout change of main
     * container
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        if(changed){
            m_widthOfMarqueeView=getWidth();
            
            // This is posted rather than called directly: setText removes and re-adds children,
            // which must not happen in the middle of the current layout pass.
            postDelayed(m_startRunnable, 0);
        }
    }
    
    
    
    public void setText(String stringOfOrigin) {
    	this.initViews();
        m_stringOfOrigin = stringOfOrigin;
        m_stringOfItem = m_stringOfOrigin + m_interval;

        dealChange();
    }
    
    
    private void genSpaces(){
    	int numOfSmallBlank = getWidth() / this.getTextWidth(m_paint, "W");
    	
    	m_interval = "";
    	
    	for(int i=0; i<numOfSmallBlank; i++)
    	{
    		m_interval += " ";
    	}
    }
    
    /**
     * Evaluator the pixels of string
     * @param paint 
     * @param str
     * @return Width of pixels of string
     */
    public static int getTextWidth(Paint paint, String str){
    	int iRet = 0;
    	
    	// Null or empty text measures 0.
    	if (str != null && str.length() > 0) {
			int len = str.length();
			
			float[] widths = new float[len];
			
			paint.getTextWidths(str, widths);
			
			for (int j = 0; j < len; j++) {
				// Each glyph width is rounded up, so the sum is never below the exact width.
				// Example: 3.2 and 4.1 give 4 + 5 = 9.
				iRet += (int) Math.ceil(widths[j]);
			}
		}
    	
    	return iRet;
    }

    /** Stop the scrolling animation **/    
    public void stopMarquee(){
    	
        if (m_animationStartRunnable == null) return;
        
        removeCallbacks(m_animationStartRunnable);
        
        m_textField.clearAnimation();
       
        invalidate();
    }
    
    /** Start the scrolling Animation**/
    public void startMarquee(){
    	
        m_animationStartRunnable = new Runnable(){
            @Override
            public void run() {
            	m_textField.startAnimation(m_moveText);
            }
        };
        this.postDelayed( m_animationStartRunnable,0);
        invalidate();
    }

    /** When text change, do needed Preparation.**/
    public void dealChange(){
        // Order matters. Widths depend on the text size, and the animation needs the widths
        // computed by dealLayoutChange.
        setTextFitSize();
        dealLayoutChange();
        prepareAnimation();
        startMarquee();
    }
    
    /** TextView Layout need to change when text change, do it!**/
    public void dealLayoutChange(){
    	// Copies of the item are repeated until the text is more than twice the view's width.
    	// Example: item 300, view 400 gives 600, then 900, and stops.
    	m_stringOfTextView=m_stringOfItem+m_stringOfItem;
        m_widthOfItem=m_paint.measureText(m_stringOfItem);
        m_widthOfString=m_paint.measureText(m_stringOfTextView);
        while (m_widthOfString <= m_widthOfMarqueeView*2) {
            m_stringOfTextView += m_stringOfItem;
            m_widthOfString = m_paint.measureText(m_stringOfTextView);
        }
        m_widthOfString = m_paint.measureText(m_stringOfTextView);
        expandTextView();
        m_textField.setText(m_stringOfTextView);
    }
    
    private void expandTextView(){
    	// The inner TextView is laid out by hand to the full string width plus 5 px, so the
    	// repeated text is drawn beyond the scroll view.
    	m_textField.layout(getLeft(), getTop(), (int)(getLeft()+m_widthOfString+5), getTop()+getHeight());
    }
    
    /** Animation:Prepare for it! **/
    private void prepareAnimation(){
        // Java % keeps the sign. Example: string 900, view 400, item 300 gives start -200 and end
        // -500. The distance is always a whole number of items, so restarting looks seamless.
        m_startXOfAnimation = -(m_widthOfString - m_widthOfMarqueeView) % m_widthOfItem;
        m_endXOfAnimation = -m_widthOfString + m_widthOfMarqueeView;
        // m_speed is in milliseconds per pixel, so 300 px takes 3000 ms.
        int time = (int)Math.abs(m_startXOfAnimation - m_endXOfAnimation)*m_speed;
        m_moveText = new TranslateAnimation(m_startXOfAnimation, m_endXOfAnimation, 0, 0);
        m_moveText.setDuration(time);
        m_moveText.setInterpolator(m_interpolator);
        m_moveText.setFillAfter(true);
        m_moveText.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each finished pass starts the next one, which makes the scroll loop endlessly.
				startMarquee();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
        	
        });
    }
    
    
    /* Re size the font so the text fits the height of this view. */
    public void setTextFitSize() {
    	int fitSize = getFitTextSize(this.m_paint, this.getHeight());
    	m_textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize);
    }
    
    /**
     * Returns the first size in 10..199 whose line height reaches Height, or 200 if none does.
     * This leaves the paint set to the last size tried.
     */
    public  int getFitTextSize(Paint paint, int Height)
    {
    	int size = 200;
    	
    	for (int i = 10; i < 200; i++) {

			paint.setTextSize(i);

			Paint.FontMetrics fm = paint.getFontMetrics();

			// top is negative above the baseline, so descent - top gives the full line height.
			double totalH = Math.ceil(fm.descent - fm.top);

			if (totalH >= Height) {
				size = i;
				break;
			}
		}
		return size;
    }
}
