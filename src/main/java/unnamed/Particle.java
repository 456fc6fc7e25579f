package unnamed;

/**
 * One spark of a spell effect: position, speed (in 1/200 and 1/100 pixel), gravity, and life
 * that falls by decay / 100 each frame.
 */
public final class Particle {
  int x;
  int y;
  int vx;
  int vy;
  int gravity;
  int life;
  int decay;
}
