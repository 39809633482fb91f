/*
 * Draws one page of the timetable for the route chosen in the Raspis object and lets the user page
 * through it. paint reads the route's column code and title, fits as many rows as the screen
 * allows, and sets MaxList. It then draws page arrows and the rows, showing times within the
 * coming hour in red. keyPressed moves CurrList between 1 and MaxList and repaints. start must run
 * first to show the canvas and reset to page 1. Every text item goes through paintWord, which
 * blanks a box behind the text.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class mCanvas extends Canvas
{
	/**
	 * Alignment codes for paintWord's al argument; any other value leaves the text at Left.
	 */
	final int alLEFT = 0;
	final int alCENTER = 1;
	final int alRIGHT = 2;
	
	
	final TColor clRed = new TColor(255, 0, 0);
	final TColor clBlack = new TColor(0, 0, 0);
	final TColor clGreen = new TColor(0, 255, 0);
	final TColor clBlue = new TColor(0,0,255);
	/**
	 * Holds the display and all route data paint reads: arrayRoute, IdxListRoute, the three column
	 * arrays with their lengths, and the column names.
	 */
	Raspis tm;
	 
	/**
	 * CurrList is the 1-based page shown. MaxList is set only in paint, so keyPressed checks its
	 * bound against the last drawn frame.
	 */
	int CurrList;
	int MaxList;

	public mCanvas(Raspis tmain)
	{
		tm = tmain;
	}

	void start()
	{
		tm.display.setCurrent(this);
	    CurrList = 1;
	    repaint();
	}

	/**
	 * Game actions UP and DOWN come first, and keys 2 and 8 page the same way when no game action
	 * matches. Other keys do nothing. Paging stops at page 1 and at MaxList.
	 */
	protected synchronized void keyPressed(int keyCode)
	{
		switch(getGameAction(keyCode))
		{
	    case Canvas.UP:
	    	if(CurrList > 1)
	    	{
	    		CurrList--;
	    	}
	    	repaint();
	    	break;
	    case Canvas.DOWN:
	    	if(CurrList < MaxList)
	    	{
	    		CurrList++;
	    	}
	    	repaint();
	    	break;
	    default:
	    	switch(keyCode)
	    	{
	    	case KEY_NUM2:
	    		if(CurrList > 1)
	        	{
	        		CurrList--;
	        	}
	    		repaint();
	    		return;
	    	case KEY_NUM8:
	    		if(CurrList < MaxList)
	        	{
	        		CurrList++;
	        	}
	    		repaint();
	    		return;
	    	default:
	    	}
	    }
	}

	public void paint(Graphics g)
	{
		int cX,cY,cWidth,cHeight;
		int margin;
		int j,k;
		Font currFont = g.getFont();
		Font fBUSNAME = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font fSMALL = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		margin = 2;
		int currHeight = margin;
		//очистим канвас
		cX = g.getClipX();
		cY = g.getClipY();
		cWidth = g.getClipWidth();
		cHeight = g.getClipHeight();
		g.setColor(255, 255, 255);
		g.fillRect(cX, cY, cWidth, cHeight);
		g.setColor(0,0,0);
		// The title is the route string minus its first character, which holds a one-digit column
		// code; "2Bus 5" gives the title "Bus 5" and code 2.
		currHeight = currHeight + paintWord(g, tm.arrayRoute[tm.IdxListRoute - 1].substring(1,
				tm.arrayRoute[tm.IdxListRoute - 1].length()).trim(),
				margin, 0, getWidth(), fBUSNAME, alCENTER, clRed);
		int length = 0;
		// Code 1 uses one full-width column, 2 uses two halves, 3 uses three thirds, and 4 uses
		// two halves for departure and arrival pairs. length becomes the longest column that gets
		// shown.
		int summColumn = Integer.parseInt(tm.arrayRoute[tm.IdxListRoute - 1].substring(0, 1));
		int userWidth = getWidth();
		if(length < tm.arrayThisRouteLength1)
		{
			length = tm.arrayThisRouteLength1;
		}
		if(summColumn == 2 || summColumn == 4)
		{
			userWidth = getWidth() / 2;
			if(length < tm.arrayThisRouteLength2)
			{
				length = tm.arrayThisRouteLength2;
			}
		}
		if(summColumn == 3)
		{
			userWidth = getWidth() / 3;
			if(length < tm.arrayThisRouteLength3)
			{
				length = tm.arrayThisRouteLength3;
			}
		}
		// Column names appear only for codes 2 and 3; code 4 gets fixed headers instead.
		if(summColumn > 1 && summColumn < 4)
		{
			paintWord(g, tm.arrayThisRouteName[0],	0, currHeight, userWidth, currFont, alCENTER, clBlue);
			paintWord(g, tm.arrayThisRouteName[1], userWidth, currHeight, userWidth, currFont, alCENTER, clBlue);
			if(summColumn == 3)
			{
				paintWord(g, tm.arrayThisRouteName[2], userWidth * 2, currHeight, userWidth, currFont, alCENTER, clBlue);
			}
			currHeight = currHeight + currFont.getHeight();
		}
	    if(summColumn == 4)
		{
			paintWord(g, "Отправление", 0, currHeight, userWidth, currFont, alCENTER, clBlue);
			paintWord(g, "Прибытие",	userWidth, currHeight, userWidth, currFont, alCENTER, clBlue);
			currHeight = currHeight +currFont.getHeight();
		}
		g.setColor(0,0,0);
		g.drawLine(0, currHeight, getWidth(),currHeight);
		currHeight = currHeight+2;
		int N;
		int N2;
		N = currFont.getHeight();
		// N2 is the number of rows that fit below the line. With a height of 320, currHeight 60
		// and font height 20, N2 is 13, and 30 entries need 30/13 = 2 pages plus one for the
		// remainder, so 3.
		N2 = (getHeight() - currHeight) / N;
		//определим число страниц
		MaxList = length / N2;
		if(length % N2 > 0)
		{
			MaxList++;
		}
	    g.setColor(0, 255, 0);
	    
		// Green arrows at the right edge show that pages exist above or below.
		if(CurrList > 1)
		{
			g.fillTriangle(getWidth() - 8, 8,getWidth() - 2, 8,
					getWidth() - 5, 1);
		}
		if(CurrList < MaxList)
		{
			g.fillTriangle(getWidth() - 8, getHeight() - 8,
					getWidth() - 2, getHeight() - 8,
					getWidth() - 5, getHeight() - 1);
		}
		for(j = 0; j < N2; j++)
		{
			// k indexes the columns for row j of the current page; on page 2 with N2 = 13, row 0
			// is entry 13.
			k = j + N2 * (CurrList-1);
			if(k <= tm.arrayThisRouteLength1 -1)
			{
				if( InTime(tm.arrayThisRoute1[k]))
				{
					paintWord(g, tm.arrayThisRoute1[k], 
							0, currHeight + N * j,
							userWidth, fSMALL, alCENTER, clRed);
					if(summColumn == 4)
					{
						paintWord(g, tm.arrayThisRoute2[k], 
								userWidth, currHeight + N * j,
								userWidth, fSMALL, alCENTER, clRed);
					}
				}
				else
				{
					paintWord(g, tm.arrayThisRoute1[k], 
							0, currHeight + N * j,
							userWidth, currFont, alCENTER, clBlack);
					if(summColumn == 4)
					{
						paintWord(g, tm.arrayThisRoute2[k], 
								userWidth, currHeight + N * j,
								userWidth, currFont, alCENTER, clBlack);
					}
				}
			}
			// Code 2 draws column 2 against its own length. Code 4 drew it above, next to column
			// 1, so there it follows column 1's length.
			if(summColumn == 2 && k <= tm.arrayThisRouteLength2 - 1)
			{
				if(InTime(tm.arrayThisRoute2[k]))
				{
					paintWord(g, tm.arrayThisRoute2[k],
							userWidth, currHeight + N * j,
							userWidth, fSMALL, alCENTER, clRed);
				}
				else
				{
					paintWord(g, tm.arrayThisRoute2[k],
							userWidth, currHeight + N * j,
							userWidth, currFont, alCENTER, clBlack);
				}
			}
			if(summColumn == 3)
			{
				if(k <= tm.arrayThisRouteLength2 - 1)
				{
					if(InTime(tm.arrayThisRoute2[k]))
					{
						paintWord(g, tm.arrayThisRoute2[k],
								userWidth, currHeight + N * j,
								userWidth, fSMALL, alCENTER, clRed);
					}
					else
					{
						paintWord(g, tm.arrayThisRoute2[k],
								userWidth, currHeight + N * j,
								userWidth, currFont, alCENTER, clBlack);
					}
				}
				if(k <= tm.arrayThisRouteLength3 - 1)
				{
					if(InTime(tm.arrayThisRoute3[k]))
					{
						paintWord(g, tm.arrayThisRoute3[k],
								userWidth * 2, currHeight + N * j,
								userWidth, fSMALL, alCENTER, clRed);
					}
					else
					{
						paintWord(g, tm.arrayThisRoute3[k],
								userWidth * 2, currHeight + N * j,
								userWidth, currFont, alCENTER, clBlack);
					}
				}
			}
		}
	}

	/**
	 * OneTime must hold hours at positions 0-1 and minutes at 3-4, as in "14:20"; the character
	 * between is not read. The current hour comes from HOUR plus 12 when PM, giving 0 to 23.
	 */
	public boolean InTime(String OneTime)
	{
		int H;
		int M;
		Calendar c1 = Calendar.getInstance();
		c1.setTime(new Date(System.currentTimeMillis()));
		H = c1.get(Calendar.HOUR);
		if(c1.get(Calendar.AM_PM) == Calendar.PM)
		{
			H = H + 12;
		}
		M = c1.get(Calendar.MINUTE);
		int DOWN = H * 60 + M;
		int UP = (H + 1) * 60 + M;
		int OT = Integer.parseInt(OneTime.substring(0, 2)) * 60 + Integer.parseInt(OneTime.substring(3, 5));
		// True when the time falls within the coming hour, ends included; at 14:20 that is 14:20
		// to 15:20, at 23:30 it is 23:30 to 00:30 of the next day.
		if(OT >= DOWN && OT <= UP || OT + 24 * 60 <= UP)
		{
			return true;
		}
		return false;
	}

	/**
	 * d offsets the text inside a Width-wide box; centring text 50 wide in a width of 120 gives d
	 * = 60 - 25 = 35. Leaves the Graphics font and colour changed and returns the font height so
	 * callers can step down a line.
	 */
	public int paintWord(Graphics g, String Str, int Left,int Top, int Width,
			Font mfont, int al, TColor mcolor)
	{
		int w;
		int h;
		int d = 0;
		h = mfont.getHeight();
		w = mfont.stringWidth(Str);
		switch(al)
		{
		case alLEFT:
			d = 0;
			break;
		case alCENTER:
			d = (Width / 2) - (w / 2);
			break;
		case alRIGHT:
			d = Width - w;
			break;
		default:
			break;
		}
		
		g.setColor(255,255,255);
		// A white box two pixels wider than the text clears whatever was drawn there before the
		// text is drawn.
		g.fillRect(Left + d,Top, w + 2, h);
		g.setColor(mcolor.R, mcolor.G, mcolor.B);
		g.setFont(mfont);
		g.drawString(Str, Left + d, Top, Graphics.TOP | Graphics.LEFT);
		return h;
	}
}
