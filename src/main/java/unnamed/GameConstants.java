package unnamed;

/**
 * Shared tuning values read as mutable statics.
 */
public final class GameConstants {
   public static boolean flagA = false;
   public static boolean flagB = false;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static long timeLimit = 20000L;
   public static int playfieldLeft = 80;
   public static int playfieldRight = 280;
   /**
    * STATE_IDLE moves the monster left and STATE_CHASE moves it right in the patrol.
    */
   public static byte STATE_IDLE = 3;
   public static byte STATE_CHASE = 4;
   /**
    * Facings share the patrol values: 3 is left, 4 is right.
    */
   public static byte dirLeft = 3;
   public static byte dirRight = 4;
   public static int tileWidth = 14;
   public static int tileHeight = 14;
   public static byte spriteSize = 28;
   public static int hitboxSize = 8;
   public static int animStep = 4;
   public static int moveSpeed = 6;
   public static int attackStep = 4;
   /** The hit-effect animation of a critical hit, on the hero and on monsters. */
   public static byte criticalHitAnim = 3;
   /** The animation of the last normal hit effect, picked at random from -1..1. */
   public static byte hitAnim = 0;
   public static int hitStep = 5;
   /**
    * Test switch: skills cost no mana when true.
    */
   public static boolean noManaCost = false;
   /**
    * Slope tiles rise half a pixel per pixel, so one hitboxSize step moves posY by 4.
    */
   public static int slopeStep = 4;
   /**
    * Twice the left inset of a dialogue text box (5 px, as in the other boxes).
    */
   public static int textMargin = 10;
   /**
    * The number of frames a damage number stays visible.
    */
   public static int textDuration = 7;
   public static String cipherTextA = "YMRZHKXY";
   public static String cipherTextB = "TSYMRZHKXY";
}
