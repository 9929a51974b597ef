package unnamed;

/**
 * One decoded script instruction, filled by ScriptLoader.loadScript.
 */
public final class Instruction{
	public byte prefix;
	public byte opcode;
	public byte byteArg1;
	public byte byteArg2;
	public byte byteArg3;
	public byte byteArg4;
	public int intArg1;
	public int intArg2;
	public int intArg3;
	public int intArg4;
	public int link;
}
