package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The hero's skill cost (job 11) and death (job 13). */
public class HeroTest {

	@Test
	public void skillsSpendManaAndTheHeroDiesAtZeroHp() {
		Device.init();
		MainHero hero = new MainHero((byte) 0);
		hero.sprite = new Sprite(new ImageData(Image.createImage(1, 1), new short[26][1][14]), 0, 0);
		hero.skillLevels = new int[] {0, 1};
		hero.mp = SkillTable.costs[0] + 1;
		assertTrue(hero.canUseSkill((byte) 11));
		assertEquals(1, hero.mp);
		assertFalse(hero.canUseSkill((byte) 12));

		hero.hp = 10;
		hero.takeDamage(10, false);
		assertEquals(0, hero.hp);
		assertEquals(7, hero.action);
	}
}
