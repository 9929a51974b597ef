package unnamed;

/**
 * Projectile from a ranged monster; it plays its own copy of the attack animation.
 */
public final class Slash
{
  public byte dir; // 方向
  public int x;
  public int y;
  public int damage; // 伤害值
  public Sprite anim;

  public Slash(Sprite sprite, byte dir, int x, int y,  byte baseAnimId, boolean elite)
  {
    this.anim = new Sprite(sprite);
    this.anim.setAnimation(baseAnimId);
    this.anim.setPlayMode(0);
    this.x = x;
    this.y = y;
    this.dir = dir;
    // Walk directions 5 to 8 move the action by 1 or 2 past baseAnimId and choose a facing. Any other
    // direction leaves the base action and its default facing.
    if (dir == GameConstants.STATE_IDLE)
      this.anim.setDirection((byte)0);
      else
      if (dir == GameConstants.STATE_CHASE)
      this.anim.setDirection((byte)1);
      else
      if (dir == 5)
    {
      this.anim.setAnimation(baseAnimId + 2);
      this.anim.setDirection((byte)0);
  }
  else
      if (dir == 6)
  {
    this.anim.setAnimation(baseAnimId + 1);
    this.anim.setDirection((byte)0);
  }
    else
      if (dir == 7)
  {
    this.anim.setAnimation(baseAnimId + 2);
    this.anim.setDirection((byte)1);
  }
  else
      if (dir == 8)
  {
    this.anim.setAnimation(baseAnimId + 1);
    this.anim.setDirection((byte)1);
  }
  }
}
