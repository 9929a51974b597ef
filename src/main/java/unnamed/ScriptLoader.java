/*
 * Reads a binary list of instruction records from a classpath resource into an array of
 * Instruction objects. loadScript reads a big-endian int count. For each record it then reads a
 * prefix byte and an opcode byte, and the opcode decides how many byte and int operands follow and
 * which Instruction fields receive them. A record's length is set only by its opcode, so each
 * switch branch must consume exactly the bytes written for that opcode, or every later record is
 * read out of alignment. The other public fields hold starting values that loadScript does not
 * change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptLoader{
	public int[][] textRows;
	public int phase;
	public byte mode;
	public Instruction[] instructions;
	/**
	 * Starts at -99, and killMapId and killTypeId start at -1. Nothing in this class writes any of
	 * the three after construction.
	 */
	public int killCount = -99;
	public byte killMapId = -1;
	public int killTypeId = -1;
	public ScriptLoader(){
		phase = 0;
	}
	/**
	 * Replaces instructions with a new array on every call, so calling it again discards the
	 * records from the earlier load. Read and close errors are printed instead of thrown, so a
	 * caller cannot tell a failed load apart except by null entries in the array.
	 */
	public final void loadScript(final String path) {
		// Class.getResourceAsStream resolves a path without a leading slash relative to this
		// class's package, and resolves one with a leading slash from the classpath root.
		final InputStream inStream = this.getClass().getResourceAsStream(path);
		final DataInputStream dataStream = new DataInputStream(inStream);
		try {
			// The count is four big-endian bytes. A count of 0 gives an empty array, and the loop
			// never runs. A negative count makes the allocation throw NegativeArraySizeException,
			// which the IOException handler below does not catch.
			final int count = dataStream.readInt();
			this.instructions = new Instruction[count];
			for (int i = 0; i < count; ++i) {
				(this.instructions[i] = new Instruction()).prefix = dataStream.readByte();
				this.instructions[i].opcode = dataStream.readByte();
				// readByte is signed, and every opcode listed here falls within 0 to 100. The
				// switch has no default branch, so an unlisted opcode reads no operands and leaves
				// link unassigned. The next byte in the stream is then taken as the prefix of the
				// following record.
				switch (this.instructions[i].opcode) {
				case 0: {
					// An opcode-0 record is 3 bytes in all: the header plus one operand byte.
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 1: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					// An opcode-1 record is 2 header bytes, 3 operand bytes and two 4-byte ints,
					// or 13 bytes in total.
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 2: {
					// Fields are filled in file order, not name order: here the int comes before
					// the bytes. Swapping these reads would split the int across the wrong bytes.
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 3: {
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				// opcodes 4 and 21 read an int, then share the trailing byte of opcode 100
				case 4:
				case 21: {
					// An opcode-4 or opcode-21 record is 7 bytes (header 2, int 4, byte 1), while
					// an opcode-100 record is 3 bytes.
					this.instructions[i].intArg1 = dataStream.readInt();
				}
				case 100: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 5: {
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 6:
				case 29:
				// Opcodes 6, 29 and 99 carry no operands, so their record is only the 2-byte
				// header.
				case 99: {
					this.instructions[i].link = -1;
					break;
				}
				case 7: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 8: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 9: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 10: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 11: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].intArg4 = dataStream.readInt();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					// Opcode 11 is the only layout whose link comes from an operand, so link
					// copies the signed first byte. For example, a stored 5 gives link 5, and a
					// stored 0xFF byte gives link -1, the same value every other opcode sets.
					this.instructions[i].link = this.instructions[i].byteArg1;
					break;
				}
				case 12: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 13: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 14: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 15: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 16: {
					// In opcode 16 the first operand byte goes into byteArg3, and only then are
					// byteArg1 and byteArg2 filled.
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 17: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 18: {
					// Opcode 18 alternates int and byte four times, which is 4 × (4 + 1) = 20
					// operand bytes plus the header, 22 bytes in total.
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].intArg4 = dataStream.readInt();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 19: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].intArg4 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 20: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 22: {
					// Opcodes 22, 23, 24, 27, 35, 95 and 96 share this layout of a single operand
					// byte in byteArg1, a 3-byte record.
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 23: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 24: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 25: {
					// Opcode 25 mixes widths: a byte, an int, three bytes, then two ints. That is
					// 1 + 4 + 3 + 8 = 16 operand bytes.
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 26: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 27: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 28: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 30: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 31: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 32: {
					// Opcode 32 fills all eight operand fields, four bytes then four ints, giving
					// 4 + 16 = 20 operand bytes.
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].intArg3 = dataStream.readInt();
					this.instructions[i].intArg4 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 33: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 34: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].intArg2 = dataStream.readInt();
					this.instructions[i].byteArg3 = dataStream.readByte();
					this.instructions[i].byteArg4 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 35: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 36: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 37: {
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 95: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 96: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].link = -1;
					break;
				}
				case 97: {
					this.instructions[i].byteArg1 = dataStream.readByte();
					this.instructions[i].byteArg2 = dataStream.readByte();
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				case 98: {
					this.instructions[i].intArg1 = dataStream.readInt();
					this.instructions[i].link = -1;
					break;
				}
				}
			}
		} catch (IOException e) {
			// A stream that ends mid-record raises EOFException, which is an IOException, and ends
			// up here. At that point the failing index holds a partly filled Instruction, and
			// every later index is still null.
			e.printStackTrace();
		} finally {
			try {
				// Closing the DataInputStream also closes the resource stream it wraps, so no
				// separate close of inStream is needed.
				dataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
