/*
 * Writes a sprite description in the byte format ResourceLoader.readImageData reads, then checks
 * Sprite's frame stepping in both play modes, its collision boxes with and without mirroring, and
 * mirrored drawing. The stream holds a byte count of actions; each action has a byte frame count,
 * and each frame has fourteen shorts: source region, draw offset, body box and attack box.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

	/** Action 0: 3 frames, a 4x4 region drawn at (-6,-4), body box the same. Action 1: 1 frame with an attack box. */
	private static ImageData data(Image image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Two actions.
		out.writeByte(2);
		// Action 0 has three frames.
		out.writeByte(3);
		for (int f = 0; f < 3; f++) {
			// Region 0,0 of size 4x4, drawn at -6,-4; the body box is the same rectangle, and the
			// all-zero last four shorts give no attack box.
			writeShorts(out, new int[] {0, 0, 4, 4, -6, -4, -6, -4, 4, 4, 0, 0, 0, 0});
		}
		out.writeByte(1);
		// Action 1 has one frame whose attack box is offset 2,-4 with size 5x4.
		writeShorts(out, new int[] {0, 0, 4, 4, -6, -4, -6, -4, 4, 4, 2, -4, 5, 4});
		// The image may be null when the test never draws.
		return ResourceLoader.readImageData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), image);
	}

	private static void writeShorts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	@Test
	public void onceActionEndsAfterItsLastFrameAndLoopWraps() throws IOException {
		Sprite sprite = new Sprite(data(null), 0, 0);
		// In play mode -1, nextFrame stops on the last frame, 2, and then reports the end; in mode
		// 0 it wraps to 0.
		sprite.setPlayMode(-1);
		assertEquals(3, sprite.getFrameCount());
		sprite.nextFrame();
		sprite.nextFrame();
		assertEquals(2, sprite.getCurrentFrame());
		assertFalse(sprite.isAnimationEnd());
		sprite.nextFrame();
		sprite.nextFrame();
		assertTrue(sprite.isAnimationEnd());
		assertEquals(2, sprite.getCurrentFrame());

		sprite.setAnimation(0);
		sprite.setPlayMode(0);
		sprite.nextFrame();
		sprite.nextFrame();
		sprite.nextFrame();
		assertTrue(sprite.isAnimationEnd());
		// Three steps from frame 0 wrap back to 0 and raise the end flag; the next step clears it.
		assertEquals(0, sprite.getCurrentFrame());
		sprite.nextFrame();
		assertFalse(sprite.isAnimationEnd());
	}

	@Test
	public void collisionBoxFlipsWithDirectionAndCollidesWithUsesAttackAgainstBody() throws IOException {
		ImageData data = data(null);
		Sprite sprite = new Sprite(data, 50, 60);
		// The body box offset -6,-4 from 50,60 gives 44,56. Mirrored, the x becomes 50 + 6 - 4 =
		// 52.
		assertArrayEquals(new int[] {44, 56, 4, 4}, sprite.getCollisionBox(0));
		sprite.setDirection((byte) 1);
		assertArrayEquals(new int[] {52, 56, 4, 4}, sprite.getCollisionBox(0));

		Sprite attacker = new Sprite(data, 50, 60);
		attacker.setAnimation(1);
		Sprite victim = new Sprite(data, 58, 60);
		// The attacker's attack box spans x 52 to 57, and the victim's body box at 58 spans 52 to
		// 56, so they overlap. Reversed, the victim's action 0 has no attack box. Moved to 70, the
		// victim's body starts at 64 and misses.
		assertTrue(attacker.collidesWith(victim, 0, 1));
		assertFalse(victim.collidesWith(attacker, 0, 1));
		victim.setPosition(70, 60);
		assertFalse(attacker.collidesWith(victim, 0, 1));
	}

	@Test
	public void spriteReadFromTheFileFormatDrawsMirrored() throws IOException {
		Device.init();
		Image art = Image.createImage(4, 4);
		Graphics paint = art.getGraphics();
		paint.setColor(0xFF0000);
		paint.fillRect(0, 0, 4, 4);
		Image screen = Image.createImage(20, 20);
		Graphics g = screen.getGraphics();
		// Drawn through a Sprite built from another Sprite, so the test also covers that
		// constructor.
		Sprite sprite = new Sprite(new Sprite(data(art), 10, 10));
		sprite.setDirection((byte) 1);
		sprite.draw(g);
		int[] pixel = new int[1];
		// Unmirrored, the 4x4 red region would cover x 4 to 7; mirrored about x 10, it covers 12
		// to 15. So 13 is red and 5 keeps the new image's white.
		screen.getRGB(pixel, 0, 1, 13, 7, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 5, 7, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
	}
}
