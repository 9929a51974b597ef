/*
 * Drives the score dialog by responses alone: two -6 responses, then painting and polling every 10
 * ms, up to 200 times, until the result is 1 and the score reaches Network.scores; -7 then ends
 * the dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScoreSubmitterTest {

	@Test
	public void yesWhileOfflineGoesOnlineAndSendsTheScoreThenNoEndsTheDialog() throws Exception {
		Device.init();
		Graphics g = Image.createImage(240, 320).getGraphics();
		// These codes make -6 the dialog's yes and -7 its no.
		ScoreSubmitter.respOk = -6;
		ScoreSubmitter.respFail = -7;
		ScoreSubmitter dialog = ScoreSubmitter.getInstance();
		dialog.setScore(4321);
		dialog.onResponse(-6);
		dialog.onResponse(-6);
		// The send finishes asynchronously, so painting keeps the dialog running until the result
		// changes or about two seconds pass.
		for (int i = 0; i < 200 && dialog.result != 1; i++) {
			dialog.paint(g);
			Thread.sleep(10);
		}
		assertEquals(1, dialog.result);
		assertTrue(Network.scores.contains(new Integer(4321)));
		assertFalse(dialog.isDone());
		dialog.onResponse(-7);
		assertTrue(dialog.isDone());
	}
}
