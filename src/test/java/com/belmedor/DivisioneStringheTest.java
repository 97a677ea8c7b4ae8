package com.belmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The quote is wrapped and drawn inside the box, the paint shrunk until it fits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DivisioneStringheTest {

	private static final int X = 20, Y = 30, MAX_W = 200, MAX_H = 150;

	private final Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private divisioneStringhe disegna(String testo) {
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		return new divisioneStringhe(testo, MAX_W, MAX_H, new Canvas(bitmap), X, Y, paint);
	}

	@Test
	public void citazioneLungaVaACapoDentroIlRiquadro() {
		// No descenders. Lines are spaced by the height of "A", so the round letters of the last
		// line may dip a pixel or two below the baseline, at the box's bottom edge.
		divisioneStringhe d = disegna("Il sole nascente illumina tutta la terra dal monte al mare");

		assertEquals("\"Il sole nascente illumina tutta la terra dal monte al mare\"", d.citazioneStr);
		assertTrue(paint.getTextSize() < 40);
		int bande = 0;
		boolean rigaPrecedente = false;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			boolean inchiostro = false;
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (Color.alpha(bitmap.getPixel(x, y)) == 0)
					continue;
				assertTrue("fuori dal riquadro in " + x + "," + y,
						x >= X && x < X + MAX_W && y >= Y && y < Y + MAX_H + 2);
				inchiostro = true;
			}
			if (inchiostro && !rigaPrecedente)
				bande++;
			rigaPrecedente = inchiostro;
		}
		assertTrue("righe disegnate: " + bande, bande >= 2);
		assertEquals(bande, d.righeArrayDef.length);
	}

	@Test
	public void testoVuotoDaCitazioneVuota() {
		divisioneStringhe d = disegna(" \n  \n");

		assertEquals("", d.citazioneStr);
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				assertEquals(0, Color.alpha(bitmap.getPixel(x, y)));
	}
}
