package com.zz.photo;

import android.graphics.Bitmap;

import com.zz.api.CardDriverAPI;

public class Wlt2BmpAPI {
    static {
        // wlt2bmp lives in the native library that CardDriverAPI loads
        new CardDriverAPI();
    }
    private static native int wlt2bmp(byte[] wlt,byte[] bgrbuf);
    public static int Wlt2BgrData(byte[] wlt,byte[] bgrbuf){
	    return wlt2bmp(wlt, bgrbuf);
    }

    public static Bitmap Bgr2Bitmap(int wid,int hei, byte[] bgrbuf){
		Bitmap bmp=Bitmap.createBitmap(wid, hei, Bitmap.Config.RGB_565);
        // pixels are read from the end of the buffer, filling each row right to left
        int x=wid-1, y=0,  color, r, g, b;
		for(int i=bgrbuf.length-1; i>=2; i-=3){
            b = bgrbuf[i]&0xFF;
			// Shifting then masking drops the sign extension of Java's signed bytes: 0x80 << 8 is
			// 0xFFFF8000, masked to 0x8000.
			g = (bgrbuf[i-1]<<8)&0xFF00;
			r = (bgrbuf[i-2]<<16)&0xFF0000;
			color = r + g +b;
			bmp.setPixel(x, y, color);
			x--;
			// With more than wid*hei pixels, y passes hei and setPixel throws.
			if(x<0) {
				x=wid-1;
				y++;
            }
        }

        return bmp;
    }
}
