/*
 * Writes small binary resources in the script, font and int-table formats, loads them through
 * ScriptLoader and TextRenderer, and checks the parsed values, the glyph lookup and how wrapLines
 * splits a glyph row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Script records, the bitmap font, the int tables and text wrapping, in their file formats. */
public class TextTest {

	/** Writes a resource into the test classes folder, so getResourceAsStream("/" + name) finds it. */
	private static void put(String name, ByteArrayOutputStream bytes) throws Exception {
		// The code source location is the test classes folder, which is the classpath root, so a
		// file written here is found as a resource.
		File root = new File(TextTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileOutputStream out = new FileOutputStream(new File(root, name));
		out.write(bytes.toByteArray());
		out.close();
	}

	@Test
	public void scriptStreamIsReadIntoInstructionsInOrder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// The record count is 4. Each record is a prefix byte and an opcode byte, then fields set
		// by the opcode: opcode 0 has one byte; 11 has two bytes, four ints and two more bytes; 6
		// has none; 18 has four int and byte pairs.
		d.writeInt(4);
		d.writeByte(2); d.writeByte(0); d.writeByte(5);
		// opcode 11: the trigger step, whose link is its first byte
		d.writeByte(2); d.writeByte(11); d.writeByte(1); d.writeByte(7);
		d.writeInt(10); d.writeInt(20); d.writeInt(30); d.writeInt(40); d.writeByte(8); d.writeByte(9);
		d.writeByte(3); d.writeByte(6);
		d.writeByte(3); d.writeByte(18);
		d.writeInt(100); d.writeByte(1); d.writeInt(200); d.writeByte(2);
		d.writeInt(300); d.writeByte(3); d.writeInt(400); d.writeByte(4);
		put("texttest.script", bytes);

		ScriptLoader script = new ScriptLoader();
		script.loadScript("/texttest.script");
		Instruction[] in = script.instructions;
		assertEquals(4, in.length);
		assertEquals(0, in[0].opcode);
		assertEquals(5, in[0].byteArg1);
		assertEquals(-1, in[0].link);
		assertEquals(2, in[1].prefix);
		assertEquals(1, in[1].link);
		assertArrayEquals(new int[] {11, 1, 7, 8, 9, 10, 20, 30, 40}, new int[] {in[1].opcode, in[1].byteArg1,
				in[1].byteArg2, in[1].byteArg3, in[1].byteArg4, in[1].intArg1, in[1].intArg2, in[1].intArg3, in[1].intArg4});
		assertEquals(6, in[2].opcode);
		assertEquals(3, in[3].prefix);
		assertArrayEquals(new int[] {18, 1, 2, 3, 4, 100, 200, 300, 400, -1}, new int[] {in[3].opcode, in[3].byteArg1,
				in[3].byteArg2, in[3].byteArg3, in[3].byteArg4, in[3].intArg1, in[3].intArg2, in[3].intArg3, in[3].intArg4,
				in[3].link});
	}

	@Test
	public void fontAndTableLoadAndTextWrapsAtMarkersAndWidth() throws Exception {
		// font: 1 row of 1 byte per glyph, glyphs a b \ n, spacing 6, metrics 12 12
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Glyph rows and bytes per glyph, then a short glyph count, then the glyphs as two-byte
		// chars a, b, backslash and n, numbered 0 to 3.
		d.writeByte(1); d.writeByte(1); d.writeShort(4);
		d.writeChars("ab\\n");
		d.writeByte(6); d.writeByte(12); d.writeByte(12);
		d.write(new byte[] {1, 2, 3, 4});
		put("texttest.kdmf", bytes);
		// table: one row "ab\n" + "aaab\n" in glyph numbers
		bytes = new ByteArrayOutputStream();
		d = new DataOutputStream(bytes);
		// Glyph 2 followed by glyph 3, backslash then n, marks a line break.
		int[] row = {0, 1, 2, 3, 0, 0, 0, 1, 2, 3};
		d.writeInt(1);
		d.writeInt(row.length);
		for (int i = 0; i < row.length; i++) {
			d.writeInt(row[i]);
		}
		put("texttest.bin", bytes);

		TextRenderer text = new TextRenderer();
		// Both loaders get the bare name, while the files carry the .kdmf and .bin endings.
		text.load("texttest");
		int[][] table = text.loadMatrix("texttest");
		assertArrayEquals(row, table[0]);
		assertEquals(3, text.indexOfChar('n'));
		// With spacing 6, two glyphs fit in width 12. The markers end "ab" and "aaab" and are
		// dropped, and "aaab" splits into {0,0} and {0,1}.
		int[][] lines = text.wrapLines(table[0], 12);
		assertEquals(3, lines.length);
		assertArrayEquals(new int[] {0, 1}, lines[0]);
		assertArrayEquals(new int[] {0, 0}, lines[1]);
		assertArrayEquals(new int[] {0, 1}, lines[2]);
	}
}
