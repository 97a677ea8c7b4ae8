/*
 * Draws a text in quotes onto a canvas inside a maxW by maxH box, doing all its work in the
 * constructor. It lowers the paint's text size one step at a time until the text fits the box. It
 * then wraps words onto lines and draws them with stringH-based line spacing.
 */
package com.belmedor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class divisioneStringhe {

	String citazioneStr;
	String text;
	int x;int Y;
	int maxW;
	int maxH;
	Canvas c;
	Paint cNome;
	int tempMaxH;
	int righe;
	int lunghPixel;
	int spazio;
	final String charDiv="\n";
	float abbondanza;
	String[] righeArrayDef;
	public divisioneStringhe(String text,int maxW,int maxH,Canvas c,int x,int Y,Paint cNome){

		this.text=text;
		this.maxH=maxH;
		this.maxW=maxW;
		this.c=c;
		this.cNome=cNome;
		this.x=x;
		this.Y=Y;
		// Text that is empty or only newlines and spaces gets no quotes, so it is drawn as an
		// empty string.
		String temptxt=text.replace(charDiv, " ").trim();
		if (temptxt.length()>0)
			citazioneStr="\""+text+"\"";
		else
			citazioneStr="";
		String[] righeArray=citazioneStr.split(" ");
		
		String max="";
		
		// The widest single word is found because no wrapping can make a line narrower than it.
		for (String s:righeArray){
			if (cNome.measureText(s)>cNome.measureText(max)){
				max=s;
			}
		}
		

		// Shrink the font one step at a time until the quote fits the box
		do{
			// The spacing is taken from the glyph height before shrinking, so it lags one size
			// behind.
			spazio=stringH(cNome)/5;
			
			cNome.setTextSize(cNome.getTextSize()-1);

		    lunghPixel= (int)cNome.measureText(citazioneStr);
			// This estimates the line count. For example, 950 px of text in a 400 px box gives
			// 950/400 = 2 in integer division, so righe is 3.
			righe=(int)Math.rint(lunghPixel/maxW)+1;
			 
			tempMaxH=righe*(stringH(cNome)+spazio);

		// Wrapping is tried only when the estimated height fits and the widest word plus a 20 px
		// margin is narrower than maxW. Otherwise the loop shrinks the font again.
		if (tempMaxH <= maxH && !(cNome.measureText(max)+20>maxW)){
	   autostam:{
		Log.e("FONT",cNome.getTextSize()+"");
		String righeTemp="";
		String tempCarRiga="";
		
		//Controllo "a capo"
		
	

		for (String s:righeArray){
			// A word joins the current line only while that line plus the word and a 20 px margin
			// stays under maxW. Otherwise a newline starts a new line. The leading separator is
			// removed later by trim.
			if (s!=" "){
				if (cNome.measureText(tempCarRiga+s)+20<maxW){
					Log.e("DIV",cNome.measureText(s)+" - "+(cNome.measureText(tempCarRiga+s)+20));
					righeTemp+=" ";
					tempCarRiga+=s+" ";
					
				}else{
					Log.e("CAPO",cNome.measureText(s)+" - "+(cNome.measureText(tempCarRiga+s)+20));
					righeTemp+=charDiv; 
					tempCarRiga=s+" ";
				}	
			}
			righeTemp+=s;
			Log.e("TESTO",righeTemp+charDiv);
		}
		//Fine controllo "a capo"
		
		righeArrayDef=righeTemp.trim().split(charDiv);
		
		// Leaving the autostam block without drawing falls through to another loop pass with a
		// smaller font.
		if (cNome.measureText(righeArrayDef[righeArrayDef.length-1])>maxW)
			break autostam;
		if (((stringH(cNome)+spazio)*righeArrayDef.length)>maxH)
			break autostam;
		int i=0;
		// With three or fewer lines, drawing starts lower so the last line lands on row 3. For
		// example, 2 lines give i=1, so they are drawn on rows 2 and 3.
		if (righeArrayDef.length<=3)
			i=3-righeArrayDef.length;
		for (String s:righeArrayDef){
			i++;
			int tempY=(stringH(cNome)+spazio)*i;
			c.drawText(s, x , tempY+Y, cNome);	
		}
		c.save();
	    break;

		
		
}}
		}while (true);
		
		
	
	}
	/**
	 * Uses the height of the glyph "A" as the line height for the paint's current size.
	 */
	public int stringH(Paint mTextPaint){
		Rect bounds = new Rect();
		mTextPaint.getTextBounds("A",0, 1, bounds);
		return bounds.height();
	}

}
