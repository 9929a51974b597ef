/*
 * Saves and restores the game as one RecordStore record. saveGame first copies the hero's current
 * position into BaseScreen's entry fields, then writes a fixed sequence of values with
 * DataOutputStream, and reload reads them back in exactly the same order, so a field added to one
 * must be added at the same place in the other. Int arrays and logs carry a length prefix (-1 for
 * a null array) and items an id (-1 for an empty slot). Side scripts keep only their state and are
 * rebuilt from their files on reload.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The saved game, one record in the RecordStore "save": BaseScreen's statics and logs, the main
 * script and the side scripts, the hero and the bag. The map is loaded again from currentMap,
 * with the hero at the place he was saved.
 */
public final class Screen {
	private static final String STORE = "save";

	/** True when a saved game exists. */
	public static boolean canSave() {
		try {
			// openRecordStore with createIfNecessary false throws when no store exists, which the
			// catch turns into false; a store that opens is closed at once.
			RecordStore.openRecordStore(STORE, false).closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void saveGame() {
		try {
			MainHero hero = BaseScreen.game.battleScene.battle.player;
			// The map is loaded again on reload, with the hero where he stands now.
			BaseScreen.entryX = hero.posX;
			BaseScreen.entryY = hero.posY;
			BaseScreen.entryFacing = (byte) (hero.direction == GameConstants.STATE_CHASE ? 2 : 1);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// From here the write order is the record's format; reload mirrors it field by field.
			out.writeInt(BaseScreen.currentMap);
			out.writeInt(BaseScreen.entryX);
			out.writeInt(BaseScreen.entryY);
			out.writeByte(BaseScreen.entryFacing);
			out.writeByte(BaseScreen.entryBackground);
			out.writeByte(BaseScreen.entryForeground);
			out.writeByte(BaseScreen.entryMusic);
			out.writeByte(BaseScreen.currentDialog);
			out.writeInt(BaseScreen.scriptKey);
			out.writeBoolean(BaseScreen.mapFlag);
			out.writeInt(BaseScreen.tickCounter);
			out.writeInt(BaseScreen.waitCounter);
			writeInts(out, BaseScreen.collectedFlags);
			writeLog(out, BaseScreen.propFrameLog);
			writeLog(out, BaseScreen.rewardLog);
			writeLog(out, BaseScreen.leverLog);
			writeLog(out, BaseScreen.npcLog);
			writeLog(out, BaseScreen.mapLog);
			writeLog(out, BaseScreen.hazardLog);

			writeScript(out, BaseScreen.script);
			writeScripts(out, BaseScreen.game.battleScene.activeScripts);
			writeScripts(out, BaseScreen.game.battleScene.pendingScripts);

			// heroStats and setHeroStats share one index order of 43 values; change both together.
			writeInts(out, heroStats(hero));
			writeInts(out, hero.skillLevels);
			// The seven slots are written in this order and reload assigns them in the same order;
			// an empty slot becomes a single -1.
			Effect[] worn = {hero.weapon, hero.armor, hero.shield, hero.boots, hero.accessory, hero.ring, hero.charm};
			for (int i = 0; i < worn.length; i++) {
				writeItem(out, worn[i]);
			}
			Vector bag = BaseScreen.game.battleScene.inventory;
			// The bag is a count followed by that many items, so reload knows where the list ends.
			out.writeInt(bag.size());
			for (int i = 0; i < bag.size(); i++) {
				writeItem(out, (Effect) bag.elementAt(i));
			}

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which gets id 1 in a fresh store since RMS ids start
			// at 1; later saves overwrite record 1, the one reload reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("存档失败");
		}
	}

	/** The new-game reset (BattleScene.clearState), so nothing of the current game is left. */
	public static void clear() {
		BaseScreen.game.battleScene.clearState();
	}

	/** Reads the saved game back; with no saved game nothing changes. */
	public static void reload() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			// getRecord(1) throws when the store has no record 1, and the catch skips all the
			// assignments below.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			BaseScreen.currentMap = in.readInt();
			BaseScreen.entryX = in.readInt();
			BaseScreen.entryY = in.readInt();
			BaseScreen.entryFacing = in.readByte();
			BaseScreen.entryBackground = in.readByte();
			BaseScreen.entryForeground = in.readByte();
			BaseScreen.entryMusic = in.readByte();
			BaseScreen.currentDialog = in.readByte();
			BaseScreen.scriptKey = in.readInt();
			BaseScreen.mapFlag = in.readBoolean();
			BaseScreen.tickCounter = in.readInt();
			BaseScreen.waitCounter = in.readInt();
			BaseScreen.collectedFlags = readInts(in);
			readLog(in, BaseScreen.propFrameLog);
			readLog(in, BaseScreen.rewardLog);
			readLog(in, BaseScreen.leverLog);
			readLog(in, BaseScreen.npcLog);
			readLog(in, BaseScreen.mapLog);
			readLog(in, BaseScreen.hazardLog);

			// The main script's state must be restored before loadDialog, which picks the table
			// for its current step.
			readScript(in, BaseScreen.script);
			// The dialogue table of the main script's current step.
			BaseScreen.loadDialog();
			readScripts(in, BaseScreen.game.battleScene.activeScripts);
			readScripts(in, BaseScreen.game.battleScene.pendingScripts);

			MainHero hero = BaseScreen.game.battleScene.battle.player;
			// The saved stats already include the equipment bonuses, so the items below are only
			// assigned and their bonuses are not added again.
			setHeroStats(hero, readInts(in));
			hero.skillLevels = readInts(in);
			hero.weapon = readItem(in);
			hero.armor = readItem(in);
			hero.shield = readItem(in);
			hero.boots = readItem(in);
			hero.accessory = readItem(in);
			hero.ring = readItem(in);
			hero.charm = readItem(in);
			// The id fields follow the restored items, with -1 for an empty slot.
			hero.weaponId = idOf(hero.weapon);
			hero.armorId = idOf(hero.armor);
			hero.shieldId = idOf(hero.shield);
			hero.bootsId = idOf(hero.boots);
			hero.accessoryId = idOf(hero.accessory);
			hero.ringId = idOf(hero.ring);
			hero.charmId = idOf(hero.charm);
			Vector bag = BaseScreen.game.battleScene.inventory;
			// Clearing first makes the loaded bag replace the current one instead of adding to it.
			bag.removeAllElements();
			for (int n = in.readInt(); n > 0; n--) {
				bag.addElement(readItem(in));
			}
		} catch (Exception ex) {
			System.out.println("读档失败");
		}
	}

	/** The hero's stats, with the equipment's bonuses already in them. */
	private static int[] heroStats(MainHero h) {
		return new int[] {h.hp, h.mp, h.maxHp, h.maxMp, h.attack, h.defense, h.speed, h.range, h.accuracy,
				h.evasion, h.critical, h.luck, h.attackCooldown, h.exp, h.gold, h.level, h.score,
				h.vitality, h.agility, h.spirit, h.lifeBonusGrowth, h.magicBonusGrowth, h.levelGrowth, h.expBonusGrowth,
				h.attackGrowth, h.defenseGrowth, h.speedGrowth, h.critChance, h.dodgeChance, h.hpGrowth, h.mpGrowth,
				h.lifeBonus, h.magicBonus, h.levelBonus, h.expBonus, h.attackBonus, h.defenseBonus,
				h.speedBonus, h.nextExp, h.lives, h.stance, h.stamina, h.maxStamina};
	}

	private static void setHeroStats(MainHero h, int[] v) {
		h.hp = v[0]; h.mp = v[1]; h.maxHp = v[2]; h.maxMp = v[3]; h.attack = v[4]; h.defense = v[5];
		h.speed = v[6]; h.range = v[7]; h.accuracy = v[8]; h.evasion = v[9]; h.critical = v[10];
		h.luck = v[11]; h.attackCooldown = v[12]; h.exp = v[13]; h.gold = v[14]; h.level = v[15];
		h.score = v[16]; h.vitality = v[17]; h.agility = v[18]; h.spirit = v[19]; h.lifeBonusGrowth = v[20];
		h.magicBonusGrowth = v[21]; h.levelGrowth = v[22]; h.expBonusGrowth = v[23]; h.attackGrowth = v[24];
		h.defenseGrowth = v[25]; h.speedGrowth = v[26]; h.critChance = v[27]; h.dodgeChance = v[28];
		h.hpGrowth = v[29]; h.mpGrowth = v[30]; h.lifeBonus = v[31]; h.magicBonus = v[32];
		h.levelBonus = v[33]; h.expBonus = v[34]; h.attackBonus = v[35]; h.defenseBonus = v[36];
		// stance is stored as an int and narrowed back to a byte here.
		h.speedBonus = v[37]; h.nextExp = v[38]; h.lives = v[39]; h.stance = (byte) v[40];
		h.stamina = v[41]; h.maxStamina = v[42];
	}

	private static int idOf(Effect item) {
		// Same -1 marker that writeItem uses for an empty slot.
		return item == null ? -1 : item.id;
	}

	/** An item is its id, count, level and bonus (which give its stats) and its bonus slots. */
	private static void writeItem(DataOutputStream out, Effect item) throws Exception {
		if (item == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(item.id);
		out.writeInt(item.count);
		// writeByte keeps only the low 8 bits, so level and bonus round-trip only within byte
		// range.
		out.writeByte(item.level);
		out.writeByte(item.bonus);
		// A presence flag comes before the two slot bytes; only bonusStats[0] and [1] are kept.
		out.writeBoolean(item.bonusStats != null);
		if (item.bonusStats != null) {
			out.writeByte(item.bonusStats[0]);
			out.writeByte(item.bonusStats[1]);
		}
	}

	private static Effect readItem(DataInputStream in) throws Exception {
		int id = in.readInt();
		if (id == -1) {
			return null;
		}
		// Java evaluates the arguments left to right, so count, level and bonus are read in the
		// order writeItem wrote them.
		Effect item = new Effect(id, in.readInt(), in.readByte(), in.readByte());
		if (in.readBoolean()) {
			// The array initializer also evaluates left to right, keeping slot 0 before slot 1.
			item.bonusStats = new byte[] {in.readByte(), in.readByte()};
		}
		return item;
	}

	private static void writeScript(DataOutputStream out, ScriptLoader script) throws Exception {
		// Only these five fields persist; readScripts rebuilds a side script's loaded data from
		// its mode.
		out.writeByte(script.mode);
		out.writeInt(script.phase);
		out.writeInt(script.killCount);
		out.writeByte(script.killMapId);
		out.writeInt(script.killTypeId);
	}

	private static void readScript(DataInputStream in, ScriptLoader script) throws Exception {
		script.mode = in.readByte();
		script.phase = in.readInt();
		script.killCount = in.readInt();
		script.killMapId = in.readByte();
		script.killTypeId = in.readInt();
	}

	/** Side scripts are loaded again from their files, chosen by their mode (opcode 27). */
	private static void writeScripts(DataOutputStream out, Vector scripts) throws Exception {
		out.writeInt(scripts.size());
		for (int i = 0; i < scripts.size(); i++) {
			writeScript(out, (ScriptLoader) scripts.elementAt(i));
		}
	}

	private static void readScripts(DataInputStream in, Vector scripts) throws Exception {
		scripts.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			ScriptLoader script = new ScriptLoader();
			readScript(in, script);
			// The mode picks both files; mode 2, for example, loads /bin/otherMission2.bin and
			// bin/otherdialo2.
			script.loadScript(new StringBuffer().append("/bin/otherMission").append(script.mode).append(".bin").toString());
			script.textRows = TextRenderer.getInstance().loadMatrix(new StringBuffer().append("bin/otherdialo").append(script.mode).toString());
			scripts.addElement(script);
		}
	}

	private static void writeLog(DataOutputStream out, Vector log) throws Exception {
		out.writeInt(log.size());
		for (int i = 0; i < log.size(); i++) {
			// Each log entry is an int array with its own length prefix, so entries may differ in
			// length, and a null entry comes back as null.
			writeInts(out, (int[]) log.elementAt(i));
		}
	}

	private static void readLog(DataInputStream in, Vector log) throws Exception {
		log.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			log.addElement(readInts(in));
		}
	}

	/** A null array is written as length -1. */
	private static void writeInts(DataOutputStream out, int[] values) throws Exception {
		if (values == null) {
			// An empty array is written as length 0 and read back as an empty array, which keeps
			// it distinct from null.
			out.writeInt(-1);
			return;
		}
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws Exception {
		// A negative length other than -1 makes new int[n] throw NegativeArraySizeException, which
		// ends the whole reload in its catch.
		int n = in.readInt();
		if (n == -1) {
			return null;
		}
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
		return values;
	}
}
