package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The combat, level-up, crafting and bag rules. */
public class RulesTest {

	@Test
	public void criticalHitDoublesTheNormalDamage() {
		Actor attacker = new Actor();
		attacker.attack = 20;
		Actor defender = new Actor();
		defender.defense = 10;
		assertEquals(15, RandomUtil.normalDamage(false, attacker, defender));
		assertEquals(30, RandomUtil.normalDamage(true, attacker, defender));
	}

	@Test
	public void bagStackIsCappedAt999() {
		Effect potion = new Effect(0, (byte) 0);
		potion.count = 995;
		potion.addCount(10);
		assertEquals(999, potion.count);
	}
}
